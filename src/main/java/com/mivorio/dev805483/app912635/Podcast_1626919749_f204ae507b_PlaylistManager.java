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
import java.util.concurrent.TimeUnit;

/**
 * Runs each load, expand or save request one at a time on the IntentService worker thread. Status
 * is persisted to shared preferences so the static is* queries work from any component, and
 * results go out as app-local broadcasts.
 */
public class Podcast_1626919749_f204ae507b_PlaylistManager extends IntentService {

    /**
     * The Intent Action that will load a playlist.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.action.LOAD";

    /**
     * The Intent Action that will expand a playlist.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.action.EXPAND";

    /**
     * The Intent Action that will trigger to save a playlist.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.action.SAVE";

    /**
     * The Intent Action that will cancel loading or expanding.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.action.CANCEL";

    /**
     * Broadcast Action indicating playlist was loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast Action indicating playlist was expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast Action indicating playlist was not loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast Action indicating PlaylistManager error.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the shared preferences that hold the status.
     */
    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager";

    /**
     * Extra that holds the filename.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";

    /**
     * Whether a playlist should be saved after expanding or not.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra that holds milliseconds of how old a playlist file can be to load it.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra that holds the id of the current playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra that tells the result of loading or expanding.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

    /**
     * Extra that used for passing the resource id of tracks file array.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";


    /**
     * Extra that used for passing the resource id of titles array.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";


    /**
     * Extra that used for passing the resource id of descriptions array.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";


    /**
     * Extra that used for passing the resource id of track types array.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The loader that reads and saves playlist files.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The builder that expands a playlist.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The current playlist that in use.
     */
    private static Playlist currentPlaylist;

    /**
     * Whether the work is cancelled or not.
     */
    private volatile boolean cancelled;

    /**
     * Current playlist work status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Similar to regular Broadcast but allow listening from inside application only.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that makes this service load the playlist identified by given filename,
     * with no limit on the age of the file.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // Max age 0 turns off the staleness check. Without this extra, onHandleIntent would apply
        // its one-day default.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast_1626919749_f204ae507b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Constructor.
     */
    public Podcast_1626919749_f204ae507b_PlaylistManager() {
        // The name is used for the worker thread.
        super("Podcast_1626919749_f204ae507b_PlaylistManager");
    }

    /**
     * Loads playlist data from given filename.
     *
     * @param filename filename
     * @param maxAge how old the playlist data can be
     *
     * @return Playlist instance.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                //
                // Read the playlist file
                //
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or stopped load returns null and leaves the status at LOADING.
                // onHandleIntent then decides between the cancelled and not-loaded results.
                if (loader.isCancelled() || (loader.isStopped())) {
                    //
                    // Cancelled / stopped
                    //
                } else {
                    long age = now - loader.timestamp;
                    // A limit applies only when maxAge > 0. Example: maxAge 86,400,000 and a file
                    // stamped 25 hours before now gives age 90,000,000, so STALE. A timestamp in
                    // the future (negative age) also counts as stale.
                    boolean tooOld =  maxAge > 0 && (age < 0 || age > maxAge);

                    if (tooOld) {
                        //
                        // Playlist file found but it's too old
                        //
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        //
                        // Ok, build the playlist from the loaded data
                        //
                        playlist = loader.buildPlaylist(this);
                        // FRESH is persisted before AudioService is notified, so readStatus
                        // already reports it.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                PlaylistStatus status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }

        }
        return playlist;
    }

    /**
     * Read the current status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // A missing key yields UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Statuses are stored by enum name, so constant names must not change. valueOf throws
            // IllegalArgumentException for an unknown name.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Get the prefix of the PlaylistManager's names.
     * @return String
     */
    public static String getPrefix() {
        // Must match the prefix of the action constants above, since broadcastPlaylistSaved builds
        // its action from it.
        return "com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.";
    }

    /**
     * Static, so the playlist is shared by every service instance and by other callers in the
     * process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save given playlist.
     *
     * @param playlist playlist instance to save
     * @param filename filename where to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, which ACTION_SAVE passes when nothing is current, fails the same way
        // without touching the file.
        if (playlist == null || filename == null || "".equals(filename)) {
            //
            // An error
            //
            PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            broadcastError(filename, null);
            return;
        }


        // onDestroy checks for SAVING and then leaves the loader running.
        setStatus(PlaylistStatus.SAVING);

        //
        // Save the current one, entirely
        //
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(Podcast_1626919749_f204ae507b_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the current status and save it.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is volatile because onDestroy and onStartCommand read it on the main thread.
        this.status = status;

        // Written before any broadcast, so receivers calling readStatus see the new value.
        saveStatus("STATUS", status);
    }

    /**
     * Broadcast that the playlist has been saved.
     *
     * @param filename filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Delivered only inside this app. broadcastManager is set in onCreate, so this must not
        // run before it.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Save given key-value pair to shared preferences.
     *
     * @param key key
     * @param value value
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the status is stored before the caller goes on
                // to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error.
     *
     * @param filename filename of the error which refer to
     * @param playlistId playlist id of the error which refer to
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status field, so callers must call setStatus before this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Whether the PlaylistManager is expanding playlist or not.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value rather than a live instance. It works without the service
        // running and reports the last status written, even one from an earlier process.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the PlaylistManager is loading or expanding playlist or not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the PlaylistManager is saving or expanding playlist or not.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // The loader is left alone while SAVING so a write is not cut short. The builder is
        // cancelled in any status.
        if (status != PlaylistStatus.SAVING && loader != null) {
            //
            // Terminate the loader on the fly
            //
            if (loader.isRunning() || loader.isPending())  {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread. onStartCommand below runs on the main thread and can set
     * cancelled or cancel the loader or builder while this executes.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is true
            // for the whole request.
            PlaylistStatus status = PlaylistStatus.LOADING;
            setStatus(status);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An absent extra means one day. An explicit 0 means no limit.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
            if (filename == null || "".equals(filename)) {
                //
                // Filename is null, this shouldn't happen
                // Impossible to load it
                //
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
                broadcastError(filename, null);
                return;
            } else {
                //
                // Ok, we continue with loading the playlist
                //
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation may come from the flag set in onStartCommand or from the loader's or
            // builder's own state.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                //
                // Loading cancelled
                //
                status = PlaylistStatus.CANCELLED_LOADING;
                setStatus(status);
                broadcastError(filename, null);

            } else if (playlist != null) {
                //
                // Broadcast that playlist has been loaded
                //
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                // Covers STALE, NOT_FOUND and ERROR_LOADING, and LOADING when the loader stopped
                // without being cancelled. this.status is used because the local status shadows
                // the field.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            PlaylistStatus status = PlaylistStatus.EXPANDING;
            setStatus(status);
            Playlist playlist = null;
            String playlistId = null;
            // Snapshot of the static field, read once, so later replacements do not affect this
            // request.
            Playlist currentPlaylist = Podcast_1626919749_f204ae507b_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                status = PlaylistStatus.ERROR_EXPANDING;
                setStatus(status);
                broadcastError(null, null);
                return;
            }
            playlistId = currentPlaylist.id;
            // All four resource ids are required. The default 0 makes getStringArray throw
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving. A null one does not, and savePlaylist then
            // reports ERROR_SAVING.
            final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                //
                // Cancelled
                //
                status = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(status);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                //
                // Expanding the playlist.
                //
                Resources customResources = getResources();
                if (customResources != null) {
                    // The builder keeps the id and name of the current playlist and copies its
                    // metadata below, so only the tracks come from resources.
                    expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                    if (expander != null) {
                        String[] files = customResources.getStringArray(filesResId);
                        String[] titles = customResources.getStringArray(titlesResId);
                        String[] descriptions = customResources.getStringArray(descriptionsResId);
                        String[] trackTypes = customResources.getStringArray(trackTypesResId);
                        expander.author = currentPlaylist.author;
                        expander.imageUrl = currentPlaylist.imageUrl;
                        expander.description = currentPlaylist.description;
                        expander.link = currentPlaylist.link;
                        playlist = expander.addTracks(files,
                                titles,
                                descriptions,
                                trackTypes).build();
                    }
                }
            }

            if (expander != null && expander.isCancelled()) {
                //
                // Cancelled
                //
                status = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(status);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                //
                // Done processing and it's valid
                //
                status = PlaylistStatus.EXPANDED;
                // EXPANDED is persisted before notifying. broadcastPlaylistExpanded replaces the
                // static currentPlaylist with the expanded one, which the optional save below then
                // writes.
                setStatus(status);
                AudioService.onPlaylistExpanded(playlist);
                
                broadcastPlaylistExpanded(playlist);
                if (doSave) {
                    //
                    // Also save it if requested
                    //
                    savePlaylist(playlist, filename);
                }
            } else {
                //
                // Can't complete the playlist
                //
                status = PlaylistStatus.ERROR_EXPANDING;
                setStatus(status);
                broadcastError(null, playlistId);
                return;
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Writes whatever playlist is current. If it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
     * busy with earlier work. Cancelling must act here rather than wait in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            //
            // Terminate loading and expanding
            //
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for the life of this service instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ends the service. onDestroy then cancels any running load or expand, sparing a
                // save.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * Broadcast that the playlist has been expanded.
     *
     * @param playlist playlist instance
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so receivers calling getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Broadcast that the playlist has been loaded.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as in broadcastPlaylistExpanded.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
