/*
 * Runs playlist load, expand and save jobs on a background worker thread, one queued request at a
 * time, and reports each outcome through local broadcasts. Each step records a status both in a
 * field and in private shared preferences, so other components can poll it through the static
 * query methods. A playlist reaches the worker through a static shared reference: a successful
 * load or expand stores the result there, and later expand or save requests read it back. Cancel
 * requests are handled on the main thread as soon as they arrive. They set flags and mark the
 * active loader or builder as cancelled, and the worker checks these after its step.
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

public class Audio483721_PlaylistManager extends IntentService {

    /**
     * Action strings select the branch taken in onHandleIntent; only CANCEL is also examined in
     * onStartCommand.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483721.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483721.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483721.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483721.PlaylistManager.action.SAVE";
    /**
     * Broadcast actions are public so receivers can register for them with LocalBroadcastManager.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio483721.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio483721.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio483721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio483721.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio483721.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus constant name, letting receivers of ERROR or NOT_LOADED tell apart
     * failures such as ERROR_LOADING, NOT_FOUND and CANCELLED_LOADING.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    /**
     * The four resource-id extras name parallel string array resources that the expand branch
     * reads and passes together to addItems.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Member variables
     */
    private volatile boolean cancelled;
    /**
     * These fields are volatile because onStartCommand and onDestroy write or read them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status set; readStatus ignores it and reads the preferences copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and holds the playlist between separate load,
     * expand and save requests.
     */
    private static Playlist sharedPlaylist;


    /**
     *  Constructor - must call super IntentService constructor with a name for the worker thread
     */
    public Audio483721_PlaylistManager() {
        // The name passed here labels the worker thread that runs onHandleIntent.
        super("Audio483721_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist from the given file, without a maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio483721_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age means "no limit" to loadPlaylist. The 24-hour default in onHandleIntent
        // applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) (0));
        return intent;
    }


    /**
     * Loads the playlist from the given file. If max age is specified it will check the saved
     * timestamp.
     */

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Kept in the field rather than a local variable so a cancel arriving on the main thread
        // can reach this loader and mark it cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        PlaylistStatus newStatus = null;

        if (loader != null) {
            try {
                // The time is taken before the load, so a slow read does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename); //loads saved playlist into loader object
                // If the loader reports cancelled or failed without throwing, no new status is set
                // and null is returned. The status stays whatever the caller set earlier, LOADING
                // in the load branch.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.savedTimestamp;
                    // Example: saved 3600000 ms ago with a max of 86400000 gives age 3600000,
                    // which is in range, so the playlist counts as fresh. A negative age, meaning
                    // a saved timestamp later than now, is treated as stale whenever a max age is
                    // given.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) { //skips this step if max age specified and if stored playlist stale
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before the caller runs its
                        // cancel check and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        if (newStatus != null) {
            setStatus(newStatus);
        }
        return playlist;
    }


    /**
     * This method can be invoked by clients to find out what the status or result of the most
     * recent playlist management operation was. Useful for knowing if a playlist was expanded
     * successfully, for example.
     */

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file name as storeStatus. If a stored name matches no enum
        // constant, valueOf throws IllegalArgumentException.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev805483.app912635.Audio483721.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))  {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefsName() {
        // Returns the preferences name with a trailing dot, which differs from the file name
        // readStatus and storeStatus use.
        return  "com.mivorio.dev805483.app912635.Audio483721.PlaylistManager" + ".";
    }

    /**
     * This holds a reference to the most recently used playlist, which the worker thread uses
     * for expansion and saving.
     */
    static void setSharedPlaylist(Playlist newSharedPlaylist) {
        sharedPlaylist = newSharedPlaylist;
    }

    /**
     * Packages up Playlist and saves it to the given file.
     */

    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean success = false;

        // A null playlist, or a null or empty filename, skips the save and falls through to the
        // ERROR_SAVING report below.
        if (playlistToSave != null) {
            if (filename != null && !"".equals(filename)) {
                // Setting SAVING here also tells onDestroy not to cancel the loader while the
                // write is under way.
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlistToSave);
                if (loader != null) {
                    try {
                        loader.save(this, filename);	//Loader will package up playlist for storage
                        success = true;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else return;
            }
        }

        // Reached on an IOException as well as on invalid input. The error broadcast carries the
        // filename and ERROR_SAVING as its status.
        if (!success){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);	//broadcast that saving failed
        }
    }

    /**
     * Each status change updates both copies. The field is used for the broadcast extras, and the
     * preferences copy is used by the static query methods.
     */
    private void setStatus(PlaylistStatus statusToSet){
        status = statusToSet;
        storeStatus("STATUS", statusToSet);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus statusToStore){
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev805483.app912635.Audio483721.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString(key, statusToStore.name());
                // commit writes synchronously, so once setStatus returns, readStatus on any thread
                // sees the new value.
                editPrefs.commit();
            }
        }

    }

    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Uses the status field, so callers must call setStatus before broadcastError for
        // receivers to see the right reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the most recently used playlist.
     */

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;
        // All three query methods read the persisted status, so they reflect the most recent
        // setStatus from any service instance.
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        if (currentStatus == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean inProgress = false;
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING) {
            inProgress = true;
        }
        return inProgress;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean inProgress = false;
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING) {
            inProgress = true;
        }
        return inProgress;
    }

    /**
     * Service lifecycle methods
     */

    @Override
    public void onCreate() {

        super.onCreate();

        // All broadcast helpers depend on this manager, which the framework sets up before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // While SAVING, the loader is left alone so an interrupted write is not cancelled. An
        // active builder is still cancelled below.
        if (status != PlaylistStatus.SAVING) {	//can't be cancelled if saving in progress
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = null;

        if (intent != null) {
            // Intents run here one after another on the worker thread; a CANCEL action has already
            // been acted on in onStartCommand, so its branch just returns.
            action = intent.getAction();	//action can be load, save, expand etc

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours only when the extra is missing. createLoadIntent always
                // sets 0, meaning no age limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 86400000ms = 24hrs
                Playlist playlistToLoad = null;

                if (filename != null && !"".equals(filename)) {
                    playlistToLoad = loadPlaylist(filename, maxAgeMillisecs);	//calls method above
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);	//this is where the code broadcasts that there is an error
                    return;
                }

                // Checked after loading, so a cancel that arrives mid-load is reported as
                // CANCELLED_LOADING even if a playlist was produced.
                if (cancelled || (loader != null && loader.isCancelled() || (builder != null && builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlistToLoad != null) {
                    broadcastLoaded(playlistToLoad, filename);
                } else {
                    broadcastNotLoaded(filename);
                }

                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist a prior load or expand stored. If nothing
                // has been stored, the request fails immediately.
                Playlist playlistToExpand = Audio483721_PlaylistManager.getSharedPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean saveAfterExpand = false;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, because "".equals(null) is false. The save
                // flag is then read, and savePlaylist will report ERROR_SAVING.
                if (!"".equals(filename)) {	//check file name isn't the empty string
                    saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);	//if trying to save at same time as expanding, this will be set to true
                }

                Playlist expandedPlaylist = null;

                // This catches a cancel that arrived before the work began. A cancel during build
                // is caught by the builder check below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new builder copies the id and title, and the following lines copy
                        // the author, image, description and category. Only the items come from
                        // the resource arrays.
                        builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

                        if (builder != null) {
                            String[] items, titles, descriptions, trackTypes;
                            items = res.getStringArray(filesResId);	//takes resource id as argument
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            builder.author = playlistToExpand.author;
                            builder.imageUrl = playlistToExpand.imageUrl;
                            builder.description = playlistToExpand.description;
                            builder.category = playlistToExpand.category;
                            expandedPlaylist = builder.addItems(items, titles, descriptions, trackTypes).build();	//this is the part which expands the playlist
                        }
                    }
                }

                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // The order here matters. The status becomes EXPANDED, AudioService is
                    // notified, and the broadcast replaces the shared playlist. After that, an
                    // optional save moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpanded(expandedPlaylist);
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename;
                Playlist playlistToSave;

                // The save branch always writes the shared playlist, whatever it was last set to.
                // A null value leads to ERROR_SAVING.
                playlistToSave = Audio483721_PlaylistManager.getSharedPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);	//calls method above

                return;

            }

            // Nothing is left to do here, because onStartCommand already handled the cancel on the
            // main thread.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = null;

        if (intent != null) {
            action = intent.getAction();
            // This runs on the main thread as soon as the cancel arrives, instead of waiting
            // behind queued intents. It flags the loader and builder so the in-progress job stops.
            // The intent is still passed on to super below, so it is also queued.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the loader and builder
                // cancellation according to the saving rule.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastLoaded(Playlist playlistToLoad, String filename) {

        if (playlistToLoad != null) {
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // A successful load replaces the shared playlist, so later expand or save requests act
            // on it.
            Audio483721_PlaylistManager.setSharedPlaylist(playlistToLoad);

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToLoad.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastNotLoaded(String filename) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND, as the reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);

    }

    private void broadcastExpanded(Playlist expandedPlaylist) {

        if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The expanded playlist replaces the original in the shared reference, so a following
            // save writes the expanded version.
            Audio483721_PlaylistManager.setSharedPlaylist(expandedPlaylist);

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }

    }


}
