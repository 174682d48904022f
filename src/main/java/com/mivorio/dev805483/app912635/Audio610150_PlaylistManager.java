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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * handled in onStartCommand instead. Each status change is written to shared preferences so the
 * static readers can report it to other components.
 */
public class Audio610150_PlaylistManager extends IntentService {
    private static final String PREFS_NAME              = "com.mivorio.dev805483.app912635.Audio610150.PlaylistManager";
    public static final String  PREFS_TAG               = PREFS_NAME + ".";
    public static final String  ACTION_LOAD             = "com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.action.LOAD";
    public static final String  ACTION_EXPAND           = "com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.action.EXPAND";
    public static final String  ACTION_SAVE             = "com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.action.SAVE";
    public static final String  ACTION_CANCEL           = "com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.action.CANCEL";
    public static final String  EXTRA_FILENAME          = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    public static final String  EXTRA_FILES_RES_ID      = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    public static final String  EXTRA_TITLES_RES_ID     = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    public static final String  EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String  EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String  EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String  EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String  BROADCAST_EXPANDED      = "com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String  BROADCAST_LOADED        = "com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String  BROADCAST_NOT_LOADED    = "com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String  BROADCAST_ERROR         = "com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.broadcast.ERROR";
    public static final String  BROADCAST_SAVED         = "com.mivorio.dev805483.app912635.Audio610150.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String  EXTRA_STATUS            = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    public static final String  EXTRA_PLAYLIST_ID       = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    public static final String  PREF_STATUS             = "STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus       status = PlaylistStatus.UNKNOWN;
    private          LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by onStartCommand while the worker may be running. It stays true for
     * the rest of this instance's life.
     */
    private volatile boolean              cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so it outlives the service instance. It is replaced by a successful load or expand,
     * or by setCurrentPlaylist.
     */
    private static Playlist       currentPlaylist;

    /**
     * Called when the service is created; set up the broadcaster
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is destroyed; cancel any pending tasks
     */
    @Override
    public void onDestroy() {
        // The loader field is also reused for saving, so it is left alone while SAVING to let a
        // save in progress finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audio610150_PlaylistManager() {
        super("Audio610150_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist
     *
     * @param context  parent context
     * @param filename name of file to load from
     * @return  intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio610150_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a file of any age. Without this extra, onHandleIntent would
        // default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Load playlist from file
     *
     * @param filename     filename to load from
     * @param maxAgeMillis maximum of age of the file in milliseconds
     * @return Playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading so the time spent reading does not count toward the age.
                // With a limit of 86400000 and a file stamped 25 hours ago, age is 90000000, which
                // gives STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or load error no status is set here, so it stays LOADING and null is
                // returned.
                if (!loader.isCancelled() && !loader.hasError()) {
                    //  Reject files older than the maximum age (a non-positive maximum accepts any age)
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, is also rejected when a
                    // limit is set.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Returns null, so the caller broadcasts NOT_LOADED carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        //  Let the audio service know about the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }

                }
            } catch (FileNotFoundException e) {
                // Must come before IOException, its superclass, or this catch would be unreachable
                // and fail to compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Read the stored status
     * @param context context
     * @return status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // A missing key gives UNKNOWN. valueOf throws if the stored text is not a constant name,
        // so renaming a PlaylistStatus constant breaks values stored earlier.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Return whether this service is busy expanding a playlist
     *
     * @param context  context
     * @return  boolean
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, not the instance field, so it works without a reference to
        // the running service.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return whether this service is busy loading or expanding a playlist
     *
     * @param context  context
     * @return boolean
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return whether this service is busy saving or expanding a playlist
     *
     * @param context  context
     * @return  boolean
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return the prefix of the playlist's preferences name
     *
     * @return prefs name prefix
     */
    public static String getPreferencesName() {
        // Returns the tag ending in a dot, not PREFS_NAME itself.
        return PREFS_TAG;
    }

    /**
     * Set the current playlist
     *
     * @param playlist new playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio610150_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Handle action in this Service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                //  Change status
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day, 24 × 60 × 60 × 1000 ms, when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                //  Check for a valid filename
                if (filename != null && !"".equals(filename)) {
                    //  Load the playlist
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    //  Abort if cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        // Cancellation can arrive from onStartCommand at any point during the
                        // load, so all three flags are checked afterwards.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        //  Broadcast playlist
                        if (newPlaylist != null) {
                            broadcastLoaded(newPlaylist, filename);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    // A null or empty filename is an error. broadcastError omits the filename when
                    // it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                //  Change status
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent replacement of the static cannot change
                // the playlist mid-expand.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    //  Extract action parameters
                    int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename with the flag set reaches
                    // savePlaylist and ends in ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    //  Expand the playlist
                    Playlist newPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand or onDestroy can cancel it
                            // while tracks are being added.
                            builder = new Playlist.PlaylistBuilder(current.id, current.name);
                            if (builder != null) {
                                //  Get all of the data that's needed to create each track
                                String[] files = resources.getStringArray(files_id);
                                String[] titles = resources.getStringArray(titles_id);
                                String[] descriptions = resources.getStringArray(descriptions_id);
                                String[] track_types = resources.getStringArray(track_types_id);
                                //  Setup the builder
                                Playlist.PlaylistBuilder playlistBuilder = builder;
                                playlistBuilder.artist = current.artist;
                                playlistBuilder.genre = current.genre;
                                playlistBuilder.album = current.album;
                                playlistBuilder.imageUrl = current.imageUrl;
                                //  Build all of the playlist's tracks
                                newPlaylist = playlistBuilder
                                        .addTracks(files, titles, descriptions, track_types)
                                        .build();
                            }
                        }
                    }
                    // Checked after building because cancellation can happen during addTracks.
                    if (builder != null && builder.isCancelled()) {
                        //  Abort if cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        //  Let the audio service know about the expanded playlist
                        AudioService.onPlaylistExpanded(newPlaylist);
                        //  Broadcast new playlist
                        broadcastExpanded(newPlaylist);
                        //  Save if requested
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand. The error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                //  Change status
                setStatus(PlaylistStatus.SAVING);
                //  Save current playlist
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Handle a cancel request at once, before the queued intents run
     */
    @Override
    public int onStartCommand(final Intent command, final int flags,
                              final int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is busy. The CANCEL intent still reaches onHandleIntent, which ignores it because
        // no branch matches.
        if (command != null) {
            if (ACTION_CANCEL.equals(command.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                // Stopping the service ends its worker looper, so intents that have not started
                // yet are dropped.
                stopSelf();
            }
        }
        return super.onStartCommand(command, flags, startId);
    }

    /**
     * Broadcast successful expand event
     * @param newPlaylist expanded playlist
     */
    private void broadcastExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending so receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = newPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast successful load event
     * @param newPlaylist current playlist
     * @param filename     name of file playlist was loaded from
     */
    private void broadcastLoaded(Playlist newPlaylist, String filename) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending so receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = newPlaylist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Send a failure broadcast with current status
     * @param filename     name of file playlist was meant to be loaded from
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status so receivers can tell STALE, NOT_FOUND, ERROR_LOADING and a
        // still-LOADING status apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Send an error broadcast with current status
     * @param filename     filename being used (for loading)
     * @param playlistId   playlist ID (for expanding)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always sent. Filename and id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Return the current playlist
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Save a playlist
     *
     * @param playlist playlist to save
     * @param filename name of file to save playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // Any failed precondition skips straight to the ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            //  Change status
            setStatus(PlaylistStatus.SAVING);
            //  Initiate the playlist saver
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                    //  Broadcast saved playlist
                    broadcastSaved(filename);
                } catch (IOException e) {
                    // success stays false, so ERROR_SAVING is set and broadcast below.
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Change status and save it to preferences
     * @param newStatus new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because the broadcasts read it for EXTRA_STATUS.
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    /**
     * Save current playlist status to preferences
     * @param key   preferences key to use
     * @param value status to save
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus from another component sees the new
                // value immediately.
                editor.commit();
            }
        }
    }

    /**
     * Send a success broadcast
     * @param filename     name of file playlist was saved as
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    // The names Audio610150 uses for the methods above.
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    public static String getPrefix() { return getPreferencesName(); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    static boolean hasPlaylist(ContextWrapper context) { return isLoadingOrExpanding(context); }
    static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
    static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
