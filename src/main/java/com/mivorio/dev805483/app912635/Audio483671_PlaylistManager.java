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
 * Handles one intent at a time on a worker thread. Every status change is also written to shared
 * preferences so the static is...() helpers can read it from other components without binding.
 */
public class Audio483671_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483671.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483671.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483671.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_OPERATION = "com.mivorio.dev805483.app912635.Audio483671.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio483671.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio483671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio483671.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio483671.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio483671.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

    private static final String PREF_NAME = "com.mivorio.dev805483.app912635.Audio483671.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance and outlives the service. broadcastIntent replaces
     * it after each successful load or expand, and a save uses whatever is current when the SAVE
     * intent runs.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    public Audio483671_PlaylistManager() {
        super("Audio483671_PlaylistManager");
    }

    // Creates an intent that loads the playlist from the specified filename regardless of its age.
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio483671_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAgeMS > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Reads the status of the playlist manager from shared preferences.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // read the status from preferences
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // The stored string must be the name of a PlaylistStatus constant; valueOf throws
            // IllegalArgumentException otherwise.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Returns true if the playlist manager is currently expanding a playlist.
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Returns true if the playlist manager is currently loading or expanding a playlist
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Returns true if the playlist manager is currently saving or expanding a playlist
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Returns the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Sets the playlist to be treated as current
    static void setCurrentPlaylist(Playlist playlist) {
        Audio483671_PlaylistManager.currentPlaylist = playlist;;
    }

    // Returns the prefix for all intent actions broadcast from this playlist manager
    public static String getActionPrefix() {
        // Every ACTION_ and BROADCAST_ constant starts with this prefix, so a receiver can match
        // on it. The EXTRA_ keys use a shorter prefix and do not match.
        return "com.mivorio.dev805483.app912635.Audio483671.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the playlist being written, so it is left running
        // and only a load is cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Stop a running load unless a save is in progress
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Stop a running expand operation
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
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
                // Only reload playlist if the last load is over the specified maximum number of
                // milliseconds old
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                handleActionLoad(filename, maxAgeMS);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                handleActionSave(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                // A missing extra gives 0, which is not a valid resource id, so getStringArray in
                // handleActionExpand would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because "".equals(null) is false. savePlaylist
                // rejects it later and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                handleActionExpand(filename, filesResId, titlesResId, descriptionsResId,
                        trackTypesResId, saveAfterExpanding);
            } else if (ACTION_CANCEL_OPERATION.equals(action)) {
                // Nothing to do for this. The cancelled flag is set in onStartCommand.
            }
        }
    }

    // Loads the playlist from the specified file and broadcasts the result.
    private void handleActionLoad(String filename, long maxAgeMS) {
        // The error broadcast omits the filename extra when the filename is null.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            writeBroadcastError(filename, null);
            return;
        }

        Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMS);

        // A cancel can arrive on the main thread at any point during the load, through the flag,
        // the loader state or the builder, so all three are checked after loading.
        if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            writeBroadcastError(filename, null);
        } else {
            if (loadedPlaylist != null) {
                broadcastIntent(loadedPlaylist, BROADCAST_PLAYLIST_LOADED, filename);
            } else {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING from
                // loadPlaylist.
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }
        }
    }

    // Reads the playlist from the file. Returns null if loading failed, was cancelled or the
    // stored playlist is older than the maximum age (when a positive maximum age is given).
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        // The field is assigned before load() starts so that onStartCommand and onDestroy can
        // cancel this loader while it reads.
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader lastLoader = this.loader;
        Playlist loadedPlaylist = null;
        if (lastLoader != null) {
            PlaylistStatus newStatus;
            try {
                // The time is taken before the read, so the age is measured from when the request
                // started.
                long currentTimeMS = System.currentTimeMillis();
                loader.load(Audio483671_PlaylistManager.this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageInMS = currentTimeMS - loader.savedTimeMillis;
                    // A negative age means the saved time lies in the future and is treated as
                    // stale. Example: with maxAgeMS 86,400,000 and a save 90,000,000 ms ago, the
                    // result is STALE.
                    if (maxAgeMS > 0 && (ageInMS < 0 || ageInMS > maxAgeMS)) {
                        // The stored playlist is stale
                        setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }
                    // The playlist is only created, and AudioService only notified, when the data
                    // is fresh.
                    loadedPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return loadedPlaylist;
            } catch (FileNotFoundException fnf) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ie) {
                ie.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return loadedPlaylist;
    }

    /**
     * Rebuilds the current playlist from four parallel string-array resources. It keeps the id and
     * title and carries over the description, genre, author and artwork. It optionally saves the
     * result under filename.
     */
    private void handleActionExpand(String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = currentPlaylist;
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            writeBroadcastError(null, null);
            return;
        }
        // The id is kept for the error broadcasts that follow.
        String plId = playlist.id;

        // Results from expanding the current playlist
        Playlist expandedPlaylist = null;

        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            writeBroadcastError(null, playlist.id);
            return;
        } else {
            Resources resources = getResources();
            if (resources != null) {
                // Stored in the field so that a cancel from the main thread can reach the builder
                // while it adds tracks.
                this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (this.builder != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    // Carry the values of the current playlist over to the expanded one
                    Playlist.PlaylistBuilder playlistBuilder = this.builder;
                    playlistBuilder.description = playlist.description;
                    playlistBuilder.genre = playlist.genre;
                    playlistBuilder.author = playlist.author;
                    playlistBuilder.artwork = playlist.artwork;

                    expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        // A cancel may land during addTracks() or build(). In that case the result is dropped even
        // if one was built.
        if (this.builder != null && this.builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            writeBroadcastError(null, plId);
            return;
        }

        // Tell any listeners if the playlist was expanded successfully and save it if requested
        if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            // broadcastIntent also makes expandedPlaylist the current playlist. The broadcast
            // carries no filename.
            broadcastIntent(expandedPlaylist, BROADCAST_PLAYLIST_EXPANDED, null);

            if (saveAfterExpanding) {
                // The save runs inside this same intent, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                handleActionSave(expandedPlaylist, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            writeBroadcastError(null, plId);
        }
    }

    // Writes the playlist to a file with the specified filename
    private void handleActionSave(Playlist playlist, String filename) {
        savePlaylist(playlist, filename);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any load loader. Together with the SAVING status, this keeps onDestroy from
            // cancelling the write.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        writeBroadcastError(filename, null);
    }

    // Writes out the specified state under the given preference name.
    private void writeStatusPref(String prefName, PlaylistStatus newState) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, newState.name());
                // commit() writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    // Sets the current status and stores it in the preferences
    private void setStatus(PlaylistStatus newState) {
        // The field feeds the EXTRA_STATUS of broadcasts, and the preference feeds the static
        // readers; both must change together.
        this.status = newState;
        writeStatusPref(PREF_STATUS, newState);
    }

    // Broadcasts that an error has occurred
    private void writeBroadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the status so that listening activities can check and display errors as appropriate
        intent.putExtra(EXTRA_STATUS, status.name());
        // Add the filename of the playlist that was being worked on when the error occurred
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts the specified action for the playlist and makes it the current playlist
    private void broadcastIntent(Playlist playlist, String broadcastAction, String playlistFilename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(broadcastAction);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set the playlist as the current one for this playlist manager
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            if (playlistFilename != null) {
                intent.putExtra(EXTRA_FILENAME, playlistFilename);
            }
            broadcastManager.sendBroadcast(intent);
        }
    }

    // Broadcasts that the specified playlist has been saved
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so the cancel
            // reaches an operation that is still being handled. The queued CANCEL intent itself
            // does nothing in onHandleIntent.
            if (ACTION_CANCEL_OPERATION.equals(action)) {
                // Set the cancel flag for any operation so it can stop as quickly as possible
                cancelled = true;
                // Interrupt any load operation
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Interrupt any expand operation
                if (builder != null) {
                    builder.cancel();
                }
                // onDestroy then runs too and cancels the loader and builder a second time.
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
