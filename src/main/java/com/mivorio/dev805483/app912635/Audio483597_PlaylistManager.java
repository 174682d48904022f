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
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each status is also written to shared preferences so the static query methods can read it from
 * any context, and each outcome goes out as a local broadcast.
 */
public class Audio483597_PlaylistManager extends IntentService {
    // IntentService can perform, e.g. ACTION_LOAD
    public static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483597.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483597.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483597.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483597.PlaylistManager.action.CANCEL";

    // Parameters for the IntentService worker
    // Parameters for rendering files for playlist
    private static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Action broadcasts that services can occasionally publish when they have completed an action
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio483597.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio483597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio483597.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio483597.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio483597.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PARAM_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PARAM_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";

    // Name of the shared preferences file holding the status
    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483597.PlaylistManager";

    /**
     * Static, so the playlist outlives each service instance. Only a successful load, a successful
     * expansion or setCurrentPlaylist replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Audio483597_PlaylistManager() {
        super("Audio483597_PlaylistManager");
    }

    /**
     * Creates an Intent and sets it's action to ACTION_LOAD
     * <p/>
     * Used for 'local' invocation
     *
     * @param context      The calling application's context
     * @param manifestName The name of the playlist manifest file whose contents are to be parsed
     * @return The Intent that can be passed to Context.startService()
     */
    static Intent createLoadIntent(Context context, String manifestName) {
        // The explicit component means only this service receives the intent.
        Intent myIntent = new Intent(ACTION_LOAD, null, context, Audio483597_PlaylistManager.class);
        myIntent.putExtra(EXTRA_PARAM_FILENAME, manifestName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so these loads never come
        // back STALE. Without this extra, onHandleIntent would fall back to its one-day default.
        myIntent.putExtra(EXTRA_PARAM_MAX_AGE, 0L);  // max_file_age_millisecs
        return myIntent;
    }

    /**
     * Loads a named playlist from the given manifest file.
     *
     * @param manifestName the name of the file containing the playlist
     * @param maxFileAge   maximum age in milliseconds of playlist before it must be regarded as 'stale'
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String manifestName, long maxFileAge) {
        Playlist loadedPlaylist = null;
        PlaylistStatus errorCode;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long nowMillis = System.currentTimeMillis();
                playlistFile.load(this, manifestName);

                // A cancelled or failed load returns null and leaves the status as the caller set
                // it.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long fileAge = nowMillis - playlistFile.timestamp;
                    // Only a positive max age is enforced. A timestamp in the future (negative
                    // age) also counts as stale. With the one-day default of 86,400,000 ms, a file
                    // written 90,000,000 ms ago is stale.
                    if ((maxFileAge > 0) && ((fileAge < 0) || (fileAge > maxFileAge))) {
                        setStatus(PlaylistStatus.STALE);
                        // Returns null without broadcasting. The caller then reports
                        // PLAYLIST_NOT_LOADED with the STALE status.
                        return loadedPlaylist;
                    }
                    loadedPlaylist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before the loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                // A missing manifest gets its own status, NOT_FOUND, apart from other read errors.
                errorCode = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorCode = PlaylistStatus.ERROR_LOADING;
            }


            setStatus(errorCode);
        }

        return loadedPlaylist;
    }

    /**
     * Retrieves the current PlaylistStatus value stored in shared preferences
     *
     * @return the current status of the PlaylistManager, or UNKNOWN if not running or a value could not be obtained
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The same file is written by saveStatus under PREFS_NAME.
        SharedPreferences manyFileLoaderPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (manyFileLoaderPrefs != null) {
            String statusString = PlaylistStatus.UNKNOWN.name();
            if (manyFileLoaderPrefs.contains("STATUS")) {
                statusString = manyFileLoaderPrefs.getString("STATUS", statusString);
                // valueOf needs the exact constant name. saveStatus always writes
                // newStatus.name(), so any value it stored reads back.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Every ACTION_ and BROADCAST_ string starts with this prefix; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev805483.app912635.Audio483597.PlaylistManager.";
    }

    /**
     * Sets the currently active playlist
     *
     * @param playlist the active playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Persists the given playlist to a manifest file
     *
     * @param playlist the playlist to be saved
     * @param fileName the name of the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Null and empty file names are both rejected. The error broadcast carries the name as
        // given, which may be null.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist for writing. onDestroy leaves this loader
            // running while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Sets the status of the playlist manager and updates the value in shared preferences
     *
     * @param newStatus the current status of the loading process
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds the STATUS extra of broadcasts; the preference copy is what the static
        // getStatus reads.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Broadcasts a message letting listeners know that the playlist has been saved
     *
     * @param fileName the name of the file that manifest has been saved to
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic store/save/persist of a status value against a given identifier in shared preferences
     *
     * @param identifier The key for the preferences value
     * @param newStatus  The status value to store for that key
     */
    private void saveStatus(String identifier, PlaylistStatus newStatus) {
        SharedPreferences manyFileLoaderPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (manyFileLoaderPrefs != null) {
            SharedPreferences.Editor prefEditor = manyFileLoaderPrefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(identifier, newStatus.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows, and a receiver calling getStatus sees it.
                prefEditor.commit();
            }
        }
    }

    /**
     * Dispatches a message reporting that a problem has occurred during a playlist task
     *
     * @param manifestName  The name of the manifest file concerned, or null
     * @param errPlaylistId The id of the playlist concerned, or null
     */
    private void broadcastError(String manifestName, String errPlaylistId) {
        // The STATUS extra is the current field value, so callers must call setStatus before this.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Fill in extras
        broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (manifestName != null) {
            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, manifestName);
        }
        if (errPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, errPlaylistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets the most recently loaded playlist
     *
     * @return the current playlist (or null if none or errors occurred loading/expanding)
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether playlist expansion is currently in progress
     *
     * @return true if expansion of a manifest file is currently in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether or not the current status indicated a playlist is being loaded or
     * expanded.
     *
     * @return true if a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /** Returns whether or not the current status indicated a playlist is being saved or
     expanded.

     @return true if a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /******************************************************************************
     * Callbacks
     *****************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left alone while the status is SAVING so a save in progress is not cut off. An
     * expander is cancelled whenever it is still pending or running.
     */
    @Override
    public void onDestroy() {
        // Cancel a loader or builder that is still at work.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistFile != null) &&
                ((playlistFile.isPending()) || (playlistFile.isRunning()))){
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) &&
                ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles an intent's supported actions in the background.
     *
     * @param intent the Intent specifying the action to perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist
                loadedPlaylist;

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String manifestName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
            // Without the extra, the max age defaults to one day: 1000 × 60 × 60 × 24 = 86,400,000
            // ms. createLoadIntent always sets 0, which turns the check off.
            final long maxFileAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE, 1000L * 60 * 60 * 24);
            if ((manifestName == null) || "".equals(manifestName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(manifestName, null);
            } else {
                loadedPlaylist = loadPlaylist(manifestName, maxFileAge);
                // Cancellation is checked only after loading returns, since onStartCommand may
                // have flagged the service, the loader or the expander meanwhile. A cancelled load
                // reports an error even if a playlist came back.
                if (cancelled || // cancel requested
                        ((playlistFile != null) && playlistFile.isCancelled()) || // Playlist loader cancelled externally
                        ((playlistExpander != null) && playlistExpander.isCancelled())) { // Playlist builder cancelled externally
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(manifestName, null);
                } else {
                    // A null result (stale, not found, failed) is reported as PLAYLIST_NOT_LOADED
                    // with whatever status was reached.
                    if (loadedPlaylist != null) {
                        broadcastLoadingCompleted(manifestName, loadedPlaylist);
                    } else {
                        broadcastLoadingCompleted(manifestName);
                    }
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {
            loadedPlaylist = null;
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist from the last load, expansion or setCurrentPlaylist.
            // With none, it ends in ERROR_EXPANDING.
            Playlist manifestPlaylist = Audio483597_PlaylistManager.getCurrentPlaylist();
            if (manifestPlaylist != null) {
                String manifestPlaylistId = manifestPlaylist.id;
                // Each id must name a string array resource. getStringArray throws
                // Resources.NotFoundException for any other id, including the default 0.
                int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                String expandedFileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                boolean saveAfterExpanding = true;
                // Saving needs both the flag and a non-empty name. A null name still passes here,
                // and savePlaylist then reports ERROR_SAVING.
                if ("".equals(expandedFileName) ||
                        (!intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false))) {
                    saveAfterExpanding = false;
                }
                // The cancelled flag is read only here, before building starts.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, manifestPlaylist.id);
                    return;
                } else {
                    if (manifestPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(manifestPlaylist.id, manifestPlaylist.name);
                            if (playlistExpander != null) {
                                String[] fileNames = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlistExpander.description = manifestPlaylist.description;
                                playlistExpander.category = manifestPlaylist.category;
                                playlistExpander.imageUrl = manifestPlaylist.imageUrl;
                                playlistExpander.author = manifestPlaylist.author;
                                loadedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A builder cancelled during build overrides its result, even if a playlist came
                // back.
                if ((playlistExpander != null) &&
                        playlistExpander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, manifestPlaylistId);
                } else {
                    if (loadedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        // This makes the expanded playlist current before saving, so a later
                        // ACTION_SAVE writes the expanded list too.
                        broadcastExpansionCompleted(loadedPlaylist);
                        if (saveAfterExpanding) {
                            // Saving runs after the expanded broadcast, so listeners see EXPANDED
                            // first and then SAVED or an error.
                            savePlaylist(loadedPlaylist, expandedFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, manifestPlaylistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current. With none, savePlaylist reports ERROR_SAVING.
            savePlaylist(Audio483597_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_PARAM_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Dispatches a message reporting that a manifest file has failed to load
     *
     * @param manifestName The name of the manifest file that could not have been loaded
     */
    private void broadcastLoadingCompleted(String manifestName) {
        // Sent for every load that ends without a playlist and without cancellation; the status
        // extra tells listeners why.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extras
        broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, manifestName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Dispatches a message reporting the result of a manifest parse task
     *
     * @param playlist The loaded playlist
     */
    private void broadcastLoadingCompleted(String manifestName, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            // The current playlist is replaced before sending, so receivers calling
            // getCurrentPlaylist get this one.
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // keep a reference to the loaded playlist
            currentPlaylist =  playlist;

            // add extras
            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, manifestName);
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Dispatches a message reporting the result of a playlist expansion task
     *
     * @param loadedPlaylist The expanded playlist
     */
    private void broadcastExpansionCompleted(Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so receivers calling getCurrentPlaylist get the expanded
            // playlist.
            currentPlaylist = loadedPlaylist;

            // add extras
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, loadedPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /*
     * Handles ACTION_CANCEL right away, so that work in progress is cancelled and the service stopped.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // takes them one at a time. Handling cancel here reaches work already in progress instead
        // of queuing behind it.
        if ((intent != null) &&
                (ACTION_CANCEL.equals(intent.getAction()))) {

            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            this.stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
