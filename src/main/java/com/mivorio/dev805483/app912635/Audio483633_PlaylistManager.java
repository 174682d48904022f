/*
 * Loads, expands and saves playlists on the IntentService worker thread. Callers start it with
 * ACTION_* intents and extras, and onHandleIntent dispatches each one. Load and save drive a
 * Playlist.PlaylistLoader, and expand drives a Playlist.PlaylistBuilder fed from string-array
 * resources. Each step records a PlaylistStatus both in a field and in SharedPreferences, so the
 * static helpers (readStatus, isLoading, isSaving, isExpanding) can answer from any component.
 * Results go out as local broadcasts. The static currentPlaylist is set by a successful load or
 * expand and read by expand and save. A cancel intent is caught in onStartCommand on the main
 * thread, which flags the loader and expander while the worker may still be using them.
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

public class Audio483633_PlaylistManager extends IntentService {

    // Actions
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * Each action string is getPrefix() plus a suffix; getPrefix() reads no static field, so
     * calling it during static initialisation already yields the full prefix.
     */
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    /**
     * ACTION_CANCEL is acted on in onStartCommand when it arrives, so it can interrupt work
     * already running; onHandleIntent does nothing with it.
     */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process get it.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";

    // Extras passed with Intents
    public static final String EXTRA_STATUS =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    /**
     * Extra keys are fixed literals rather than getPrefix() strings, so senders and receivers must
     * use these constants.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four *_RES_ID extras name string-array resources that the expand branch reads; any that
     * is absent becomes 0.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns off the age check in load(); when the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Shared Preferences
    private static final String PREFS_NAME =
            "com.mivorio.dev805483.app912635.Audio483633.PlaylistManager";
    /**
     * The stored value is PlaylistStatus.name(), which readStatus turns back into the enum with
     * valueOf.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Being static, this is shared by every instance and by the static accessors, and it keeps its
     * value after the service is destroyed.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
     * them while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * This is set only by a cancel intent in onStartCommand; the load branch checks it after
     * load() and the expand branch checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value given to setStatus; error and not-loaded broadcasts report it as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio483633_PlaylistManager() {
        super("Audio483633_PlaylistManager");
    }

    /**
     * Builds an explicit intent with a max age of 0, so the file is accepted whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent



                intent = new Intent(ACTION_LOAD, null, context,
                Audio483633_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read was not cancelled, had no error and is fresh enough.
     * For example, with maxAge 86400000 and a timestamp 90000000 ms before now, age > maxAge gives
     * STALE and null. A timestamp in the future gives a negative age, which is also STALE.
     */
    private Playlist load(String filename, long maxAge) {
        Playlist out = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                // A cancelled read returns null and leaves the status as it was (LOADING); a
                // failed read sets ERROR_LOADING. onHandleIntent decides what to report.
                loader.read(this, filename);
                if (loader.isCancelled()) {
                    // Cancelled
                } else if (loader.hasError()) {
                    // Error loading
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        out = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(out);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return out;
    }

    /**
     * Read the last know playlist status from storage
     * @return the stored playlist status, or PlaylistStatus.UNKNOWN if not found
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus out = PlaylistStatus.UNKNOWN;

        // Because contains() is checked first, the getString default is not the path taken;
        // valueOf throws IllegalArgumentException for a string that names no PlaylistStatus
        // constant.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            out = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return out;
    }

    /**
     * The returned prefix ends in a dot, so suffixes are appended directly.
     */
    public static String getPrefix() {
        return "com.mivorio.dev805483.app912635.Audio483633.PlaylistManager" + ".";
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Tries to save a playlist to a file.
     *
     * @param playlist The playlist to save. If this is null, saving fails.
     * @param filename The name of the file to save the playlist to.
     */
    private void save(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException from write all end in
        // ERROR_SAVING plus an error broadcast carrying the filename.
        boolean saved = false;

        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader, so onDestroy and onStartCommand act on this writing
            // loader from now on.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                if(loader != null) {
                    loader.write(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step, so status queries from other components
     * match what broadcasts report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(saved);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the status current at send time; the filename and id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the live field, so they answer even when the
     * service is not running and show the last recorded state.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check to see if the playlist is being loaded
     * @return true if a playlist is being loaded
     */
    static boolean isLoading(ContextWrapper context) {
        boolean out = false;
        PlaylistStatus status = readStatus(context);
        // An expand in progress also counts as loading.
        out = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return out;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expand in progress also counts as saving, since it may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before onHandleIntent, whose broadcasts all depend on this field.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left to finish writing. Otherwise a loader that is still
        // reading or writing is marked cancelled by setting its state directly.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null
                    && ((loader.isReading() || loader.isWriting()))
                    ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancels an expand that is still adding tracks or building.
        if(expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // Default 1 day
                Playlist  playlist = null;

                // A missing or empty filename fails at once without creating a loader.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = load(filename, maxAgeMillisecs);
                    // Cancellation wins over a result: even if load() returned a playlist, it is
                    // dropped. An expander cancelled earlier in this instance also counts here.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        // Playlist was loaded successfully
                        if(playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            // The playlist is stored before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loaded);
                        }
                    } else {
                        // Couldn't load
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever load() left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING after a cancel inside the read.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // This status is stored first, so isLoading, isSaving and isExpanding all report
                // true while the expand runs.
                setStatus(PlaylistStatus.EXPANDING);
                // Build a fuller playlist from the current playlist and the string arrays
                // whose resource ids are passed with the intent.
                final Playlist origPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                boolean expanded = false;
                boolean saveAfterExpanding = false;
                // Each failure inside this labelled block sets a status, broadcasts an error and
                // breaks out, which skips the remaining steps.
                error: {
                    if (origPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        break error;
                    }
                    final String playlistId = origPlaylist.id;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving here. A null filename still reads the
                    // flag, and save() then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        break error;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is seeded with the original id and title, so the
                            // expanded playlist keeps the same id that receivers already know.
                            expander =
                                    new Playlist.PlaylistBuilder(
                                            origPlaylist.id,
                                            origPlaylist.title);
                            if (expander != null) {
                                final String[] files;
                                final String[] titles;
                                final String[] descriptions;
                                final String[] trackTypes;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the original playlist's settings to the expanded playlist
                                expander.description =
                                        origPlaylist.description;
                                expander.artworkUrl =
                                        origPlaylist.artworkUrl;
                                expander.author =
                                        origPlaylist.author;
                                expander.link =
                                        origPlaylist.link;

                                expandedPlaylist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // The expander may have been cancelled from the main thread during addTracks
                    // or build, so this is checked before the result is used.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        break error;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        expanded = true;
                        // AudioService receives the expanded playlist; it becomes
                        // currentPlaylist only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        break error;
                    }

                    if(expanded) {
                        // Successfully expanded playlist
                        if(expandedPlaylist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers and a later ACTION_SAVE see it.
                            currentPlaylist = expandedPlaylist;
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(expandedBroadcast);
                        }

                        // The save runs only after EXPANDED is stored and broadcast; save() then
                        // moves the status on to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            // Save the expanded playlist to the requested file
                            save(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled, which may have
                // been changed by an earlier load, expand or setCurrentPlaylist.
                save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
        // cancel can reach work the worker thread is already doing. The super call still queues
        // the cancel intent, and onHandleIntent ignores it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // The names Audio483633 uses for the methods above.
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
}
