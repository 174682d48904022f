/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static read helpers without binding to the service. A load reads a playlist file and checks
 * its age, and if it is fresh the playlist becomes the static current playlist. An expand builds a
 * fuller playlist from four string-array resources and can save it straight away, while a save
 * writes the current playlist to a file. Cancel requests skip the queue in onStartCommand and flag
 * the active loader and expander, which the worker checks after its long calls.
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
public class Audio610151_PlaylistManager extends IntentService
{

    /**
     * Name of the private SharedPreferences file that holds the status; it is also the prefix of
     * the action and broadcast names below.
     */
    public static final String PREFERENCES_NAME = "com.mivorio.dev805483.app912635.Audio610151.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum's name.
     */
    public static final String PREF_STATUS = "STATUS";

    static final String ACTION_CANCEL = PREFERENCES_NAME + ".action.CANCEL";
    static final String ACTION_LOAD = PREFERENCES_NAME + ".action.LOAD";
    /**
     * Maximum age of a loaded file in milliseconds; zero or less turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives a single service instance and is visible through the static
     * accessors; it is set when a playlist is loaded or expanded, and Expand and Save read it as
     * their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Also sent with error and not-loaded broadcasts; setStatus keeps this field and the stored
     * copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Read by onDestroy() on another thread.
    /**
     * Written by a cancel on the main thread and read by the worker; it is never reset, so once
     * set it stays set for this instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Kept in fields so a cancel or onDestroy on the main thread can reach the worker's current
     * expander and loader.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * During a save this field holds the loader built around the playlist being written, not a
     * reading loader.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    public Audio610151_PlaylistManager() {
        super("Audio610151_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action Load with the
     * given parameters. If the service is already performing a task this action
     * will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio610151_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns the staleness check off; leaving the extra out would instead give
        // the 24-hour default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager reach only receivers registered in this app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any in-progress loading (but we don't want to cancel in-progress saving (could end up with corrupted file).
        if (status != PlaylistStatus.SAVING) {
            // The loader field also holds the saver during a save, so skipping it while SAVING
            // lets a write finish.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is acted on here on the main thread rather than queued, so it takes effect
            // while the worker is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which flags the same workers again;
                // the intent still goes to super, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the Load, Expand and Save actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so load, expand and
        // save never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAgePeriodMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgePeriodMillisecs);
                    // A result is published only if no cancel arrived by any route: the service
                    // flag, the loader's state or the expander.
                    if ((!cancelled) && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Notify broadcast playlist loaded ready for expansion and/or bound activities.
                            sendPlaylistLoaded(playlist, filename);
                        } else {
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader reports failure
                            // without throwing.
                            sendPlaylistNotLoaded(status, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the playlist published by an earlier load; with none it
                // ends in ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource ID defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes the empty-string test; savePlaylist then turns
                    // it down and reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (!cancelled) {
                        if (playlist != null) {
                            final Resources res = this.getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descrs = res.getStringArray(descrsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    final Playlist.PlaylistExpander playlistExpander = expander;
                                    // The expander is built only from the id and name, so the
                                    // loaded playlist's other metadata is copied across by hand.
                                    playlistExpander.artist = playlist.artist;
                                    playlistExpander.album = playlist.album;
                                    playlistExpander.coverArt = playlist.coverArt;
                                    playlistExpander.genre = playlist.genre;
                                    // The four arrays go to addTracks in the order files, titles,
                                    // descriptions, types, and build produces the expanded
                                    // playlist.
                                    expandedPlaylist = playlistExpander
                                            .addTracks(files, titles, descrs, trackTypes)
                                            .build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    }
                    // A cancel that arrived during addTracks or build is caught here, and any
                    // built result is thrown away.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the new playlist before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Notify broadcast playlist expanded ready for saving to internal memory and/or bound activities.
                        sendPlaylistExpanded(expandedPlaylist);
                        if (save) {
                            // savePlaylist sets its own SAVING, SAVED or ERROR_SAVING status and
                            // sends its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current, loaded or expanded; a null playlist or filename ends
                // in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated before the stored copy, so sendError on this thread always sees the
        // latest value.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String val = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf needs an exact enum constant name, which saveStatus supplies through
                // name().
                status = PlaylistStatus.valueOf(val);
            }
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String statusStr = status.name();
                editor.putString(key, statusStr);
                // commit writes synchronously, so the new status is on disk before the worker
                // continues, and readers in other components see it.
                editor.commit();
            }
        }
    }

    /**
     * Busy means the stored status is exactly LOADING or EXPANDING; finished, failed and cancelled
     * states count as idle.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isBusy = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING)
                ) {
            isBusy = true;
        }
        return isBusy;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isBusy = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING)
                ) {
            isBusy = true;
        }
        return isBusy;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isBusy = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            isBusy = true;
        }
        return isBusy;
    }

    public static String getPreferencesName() {
        // Returns the name with a trailing dot, unlike the raw preferences file name.
        return PREFERENCES_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers replace the playlist that later Expand and Save requests work on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    // Actions
    //
    // Action to expand the current playlist.
    static final String ACTION_EXPAND = PREFERENCES_NAME + ".action.EXPAND";
    static final String ACTION_SAVE = PREFERENCES_NAME + ".action.SAVE";

    // Extras
    //
    // Used by Load, Expand and Save
    static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    // Required for Expand
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Optional for Expand
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts
    final static String BROADCAST_PLAYLIST_LOADED = PREFERENCES_NAME + ".broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = PREFERENCES_NAME + ".broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFERENCES_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_SAVED = PREFERENCES_NAME + ".broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_ERROR = PREFERENCES_NAME + ".broadcast.ERROR";

    // Extras from Broadcast
    final static String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";

    private Playlist loadPlaylist(String filename, long maxAgePeriodMillisecs) {
        Playlist playlist = null;
        // The loader is put in the field before loading so a cancel from the main thread can mark
        // it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the moment the
                // request began.
                long webFileDate = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long cachedFileDate = loader.lastModified;
                    // Example: at 1,000,000,000 with lastModified 999,000,000 the age is 1,000,000
                    // ms, within one day, so the file is FRESH; a lastModified in the future gives
                    // a negative age and counts as STALE.
                    long maxAgeMillisecs = webFileDate - cachedFileDate;
                    if ((maxAgePeriodMillisecs <= 0) // Unspecified.
                            || ((maxAgeMillisecs >= 0) && (maxAgeMillisecs <= maxAgePeriodMillisecs)) // Not stale.
                            ) {
                        // Only a fresh file becomes a Playlist and is passed to AudioService; a
                        // stale one leaves the result null.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with the saver makes it the target of cancels; onDestroy
            // leaves it alone because the status is now SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                // Returning here skips the error reporting that follows.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached when the playlist or filename is missing or the write threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    private void sendPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Published before the broadcast goes out, so a receiver that calls getCurrentPlaylist
        // gets the new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistNotLoaded(PlaylistStatus status, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent as the enum's name, so receivers can turn it back with valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the loaded playlist with the expanded one, so a later Save writes the expanded
        // version.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status carries the reason for the error; the filename and playlist id are
        // added only when given.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
