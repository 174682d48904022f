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
public class Podcast_1626919817_542ed025be_PlaylistManager extends IntentService {

    // The playlist that is currently loaded in memory (if any)
    private static Playlist currentPlaylist = null;

    //The current status of the Playlist
    private volatile  PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //Used to broadcast the status of the playlist manager
    private LocalBroadcastManager broadcastManager;

    //Control class for loading a playlist on to or off of disk storage
    private volatile Playlist.PlaylistLoader ioTask;

    //Control class for expanding a playlist
    private volatile Playlist.PlaylistBuilder expander;

    // set to true if the playlist manager has been cancelled and is in the process of destroying
    private volatile  boolean cancelled;


    /**
     * Constructor
     */
    public Podcast_1626919817_542ed025be_PlaylistManager() {
        // This name is used for the IntentService's single worker thread, on which every
        // onHandleIntent call runs one at a time.
        super("Podcast_1626919817_542ed025be_PlaylistManager");
    }

    /**
     * Return an intent that starts this service with the action to load a playlist from disk/cache
     *
     * @param context   The context creating the intent
     * @param filename  The name of the file that contains the playlist to load
     * @return          The intent that will load the service
     */
    static Intent createLoadIntent(Context context, String filename) {

        // The action string must match the LOAD check in onHandleIntent exactly, or the intent is
        // silently ignored.
        Intent intent = new Intent(
                "com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.action.LOAD",
                null,
                context,
                Podcast_1626919817_542ed025be_PlaylistManager.class);

        // Filename must be non-null and non-empty, otherwise onHandleIntent sets ERROR_LOADING and
        // broadcasts an error instead of loading.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);

        // A maximum age of 0 means the stored playlist never expires
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);


        return intent;
    }

    /**
     * Loads the playlist from the given file
     *
     * @param filename      The name of the file that contains the playlist
     * @param maxAgeMillis  The maximum age of the stored playlist, 0 for no limit
     * @return              The loaded playlist, or null if it could not be used
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {

        //Create a task loader
        ioTask = new Playlist.PlaylistLoader();

        Playlist loadedPlaylist = null;

        if (ioTask != null) {
            //Status of this action
            PlaylistStatus thisAction;
            try {

                // The time is taken before loading, so the age is measured from the start of the
                // load rather than from when it finished.
                long now = System.currentTimeMillis();

                //Set the file to read in
                ioTask.load(this, filename);

                //Only use the result if loading was neither cancelled nor failed
                if (!ioTask.isCancelled() && !ioTask.hasFailed()) {

                    // Example: maxAgeMillis 86400000 (24 h) and a playlist stored 25 h earlier
                    // gives an age of 90000000, so it is STALE; a negative age (stored time later
                    // than now) is also treated as STALE.
                    long age = now - ioTask.nowLoaded;

                    //Check whether the item was stored so long ago it expired
                    if ( (maxAgeMillis > 0) && ( age < 0 || age > maxAgeMillis )) {
                        setStatus(PlaylistStatus.STALE);
                        // Returns null with status STALE; the caller then broadcasts
                        // PLAYLIST_NOT_LOADED carrying that status.
                        return loadedPlaylist;
                    }

                    loadedPlaylist = ioTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }

                return loadedPlaylist;
            }
            catch (FileNotFoundException fnfe) {
                thisAction = PlaylistStatus.NOT_FOUND;
            }

            catch (IOException ioe) {
                ioe.printStackTrace();
                thisAction =  PlaylistStatus.ERROR_LOADING;
            }

            // Reached only after an exception, so the status tells receivers why nothing was
            // loaded.
            setStatus(thisAction);

        }

        return loadedPlaylist;

    }

    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preferences file name must match the one in storeStatus, or the stored status will
        // never be found.
        SharedPreferences thisFile = context.getSharedPreferences("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager" , Context.MODE_PRIVATE);
        if (thisFile != null) {
            if (thisFile.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant; storeStatus only ever writes enum names.
                status = PlaylistStatus.valueOf(thisFile.getString ("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;

    }

    static public String getActionPrefix() {
        // Prefix shared by the action and broadcast strings used in this class.
        return "com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.";
    }

    static void setCurrentPlaylist (Playlist playlist) {
        // Static, so this playlist is shared by all service instances and by the callers of
        // getCurrentPlaylist.
        currentPlaylist = playlist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If this service is being destroyed (e.g. user exited the app) then it can cancel its work
        // during the I/O loading (unless it is in the middle of saving a playlist to disk)
        if (status != PlaylistStatus.SAVING) {
            if (ioTask != null) {
                if (ioTask.isPending() || ioTask.isRunning()) {
                    // The loader is cancelled by setting its state directly.
                    ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expansion is cancelled whatever the status is, including SAVING.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();

    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted straight away so that isLoadingOrExpanding reports LOADING from other
                // components while this runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                // Defaults to a maximum age of 24 hours
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((filename != null) && (!"".equals (filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename,maxAgeMillis);

                    // cancelled can be set by onStartCommand on the main thread while this worker
                    // thread is loading, so it is checked after the load returns.
                    if ( !cancelled
                            && ( (ioTask == null) || (!ioTask.isCancelled()) )
                            && ( (expander == null) || (!expander.isCancelled()) ) ){
                        if (loadedPlaylist != null) {
                            // Broadcast that we loaded the playlist
                            if (loadedPlaylist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so that receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = loadedPlaylist;
                                newIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
                                newIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                broadcastManager.sendBroadcast(newIntent);

                            }
                        }
                        else {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is the one set by loadPlaylist, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, and tells receivers why loading failed.
                            newIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
                            newIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(newIntent);

                        }

                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        //Broadcast an ERROR
                        broadcastError(filename, null);

                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    //Broadcast that we errored out
                    broadcastError(filename, null);
                }

            }

            else if ("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion always works on the static current playlist; with none loaded it ends
                // in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;

                Playlist playlist = getCurrentPlaylist();


                if (playlist != null) {
                    String playlistId = playlist.id;

                    //Resource IDs that need to be resolved to strings in order to construct the episodes
                    int filesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
                    // A missing extra gives 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int titlesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    //The filename to store the expanded playlist
                    final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");

                    //Save the playlist to disk?
                    boolean store = false;
                    // A null filename passes this check; if SAVE_AFTER_EXPANDING is set,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        store = intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        //Broadcast an ERROR
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources thisResources = getResources();
                            if (thisResources != null) {
                                // The new playlist keeps the id and title of the current one, and
                                // the lines below copy its other metadata.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                                if (expander != null) {


                                    //Get resources referenced by id in the config file. This needs to be done in
                                    //the context of the app package in order to have them resolved to strings
                                    String[] files = thisResources.getStringArray(filesResId);
                                    String[] titles = thisResources.getStringArray(titlesResId);
                                    String[] descriptions = thisResources.getStringArray(descResId);
                                    String[] trackTypes = thisResources.getStringArray(trackTypesResId);
                                    expander.author = playlist.author;
                                    expander.link = playlist.link;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.category = playlist.category;

                                    newPlaylist = expander.addItems(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }


                    // Cancellation is checked before success, so a playlist built after cancel is
                    // thrown away.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Broadcast that we expanded the playlist
                        if (newPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so that receivers read the expanded
                            // playlist.
                            currentPlaylist = newPlaylist;
                            newIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(newIntent);

                        }

                        //Save playlist to disk?
                        if (store) {
                            // Saving happens after the EXPANDED broadcast, so the status then
                            // moves on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);

                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }


            }

            else if ("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, or a null or empty filename, this ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME"));
            }

            else if ("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.action.CANCEL".equals(action)) {
                //Nothing to do here, cancelling is handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here on the main thread so cancel takes effect at once instead of waiting
            // behind intents already queued for the worker.
            if ("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.action.CANCEL".equals(action)) {
                // Stop further work in underlying Tasks
                cancelled = true;
                if (ioTask != null) {
                    ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }


                //Finish this service
                stopSelf();

            }

        }

        // CANCEL is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Save the given playlist to a file
     *
     * @param playlist  The playlist to save
     * @param filename  The name of the file to save it to
     */
    private void savePlaylist (Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING.
        if ( (playlist != null) && (filename != null) && !"".equals(filename) ) {
            // Status SAVING keeps onDestroy from cancelling this save task.
            setStatus(PlaylistStatus.SAVING);

            //Create a task loader with the given playlist to save
            ioTask = new Playlist.PlaylistLoader(playlist);

            if (ioTask == null) {
                return;
            }

            try {
                ioTask.save(this, filename);
                // Reached only when save did not throw; an IOException falls through to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    private void setStatus (PlaylistStatus newStatus) {
        // The field is volatile because onDestroy reads it from the main thread.
        status = newStatus;
        //Persist status
        storeStatus("STATUS", newStatus);

    }

    private void storeStatus (String key, PlaylistStatus newStatus) {
        SharedPreferences thisFile = getSharedPreferences("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager" , Context.MODE_PRIVATE);
        if (thisFile != null) {
            SharedPreferences.Editor thisEditor = thisFile.edit();
            if (thisEditor != null){
                thisEditor.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so the new status can be read
                // by readStatus as soon as setStatus returns.
                thisEditor.commit();
            }
        }
    }


    private void broadcastPlaylistSaved (String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.broadcast.PLAYLIST_SAVED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(newIntent);
    }

    private void broadcastError (String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status that was set just before this call; filename and playlist id
        // are added only when they are non-null.
        newIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            newIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            newIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(newIntent);
    }


    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    static boolean isExpanding (ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {
        // Reads the persisted status, so it works without a running service instance.
        PlaylistStatus tmpStatus = readStatus(context);
        return ( (tmpStatus == PlaylistStatus.LOADING) || (tmpStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus tmpStatus = readStatus(context);
        return ( (tmpStatus == PlaylistStatus.SAVING) || (tmpStatus == PlaylistStatus.EXPANDING));
    }

}
