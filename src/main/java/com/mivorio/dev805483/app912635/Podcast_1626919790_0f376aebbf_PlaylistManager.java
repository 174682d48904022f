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

// Service that loads, expands and saves the playlist on a background thread
public class Podcast_1626919790_0f376aebbf_PlaylistManager extends IntentService {

    // Current status of the playlist
    // volatile because can be updated and used from different threads
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current playlist. Can be accessed statically from any thread
    private static Playlist currentPlaylist;

    // Broadcaster used to send messages to any objects that are still in memory and want to find
    // out if the status has changed
    private LocalBroadcastManager broadcaster;

    // ----------------------------INTENT ACTIONS----------------------------
    // Load playlist into static memory
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    // Expand playlist with the tracks from the array resources
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    // Save playlist
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    // Stop the service's current operation, if any
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Name used for storing the status in preferences
    private static final String STATUS = "STATUS";
    // -----------------------BROADCAST INTENT ACTIONS-----------------------
    // This class broadcasts if the status has changed, so other objects still in memory can be
    // informed of events.
    private static final String BROADCAST = getActionPrefix() + "broadcast.";
    /**
     * Receivers must match these full strings; all of them hang off the same prefix as the intent
     * actions.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    // ------------------------------EXTRA KEYS-----------------------------
    // Base for extras
    private static final String EXTRA = "com.mivorio.dev805483.app912635.PlaylistManager.extra.";
    // The file the playlist is loaded from or saved to
    public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    // If the playlist is older than this, notify and don't load it
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    // Status name sent with error and not-loaded broadcasts
    public static final String EXTRA_STATUS = EXTRA + "STATUS";
    // ID of playlist this status is for
    public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    // Holds the ID of an array resource of files that should be added to the playlist
    public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    // Holds the ID of an array resource of titles that correspond to the FILES_RES_ID resource
    public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    // Same as EXTRA_TITLES_RES_ID, but for descriptions
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    // Same as TITLES_RES_ID, only for track types
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    // If this is set to true then the expanded playlist is saved to the file named by
    // EXTRA_FILENAME after EXPAND completes
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";


    // True if the user has cancelled playlist loading or expansion
    private volatile boolean cancelled;

    // Reads and writes the playlist file
    private volatile Playlist.PlaylistLoader playlistStore;
    // Builds the expanded playlist
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * IntentService uses this name for its single worker thread, so LOAD, EXPAND and SAVE never
     * run at the same time.
     */
    public Podcast_1626919790_0f376aebbf_PlaylistManager() {
        super(Podcast_1626919790_0f376aebbf_PlaylistManager.class.getSimpleName());
    }

    // Generates a string to prefix IntentService actions
    public static String getActionPrefix() {
        return "com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf.PlaylistManager.";
    }

    // Gets the status of the service
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The status is read from preferences, not the volatile field, so these checks work
        // without a running service. UNKNOWN is returned when nothing was stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null){
            if (pref.contains(STATUS)) {
                String statusName = pref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored name is not a PlaylistStatus constant, so stored
                // names must stay in step with the enum.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    // Checks to see if the playlist manager is currently expanding a playlist
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Checks to see if the playlist manager is currently loading or expanding a playlist
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Checks to see if the playlist manager is currently expanding or saving a playlist
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // --------------------------ACTION CREATORS----------------------------
    // Call to load playlist into static memory
    static Intent createLoadIntent(Context context, String playlistFile) {
        // The intent names this class explicitly, so only this service receives it.
        Intent result = new Intent(ACTION_LOAD, null, context, Podcast_1626919790_0f376aebbf_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFile);
        // Set an interval of 0 (don't check the age at all)
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    // Gets the currently held playlist (static)
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Sets the currently held playlist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast methods use this without a null check. onCreate runs before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file write is not cut off; only a pending or running
        // read is cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            Playlist playlist;
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Status is stored before the read so isLoadingOrExpanding reports true while it
                // runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename is reported as ERROR_LOADING without attempting a read.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // CANCEL is handled on the main thread while the read runs here, so all three
                    // flags are checked. A cancelled load is reported as an error even if a
                    // playlist was read.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // A null result without cancellation means stale, not found or failed; the
                        // reason travels in EXTRA_STATUS.
                        if (playlist != null)
                            broadcastPlaylistLoaded(playlist, filename);
                        else
                            broadcastPlaylistNotLoaded(filename);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the playlist currently held in static memory
                final Playlist original = getCurrentPlaylist();
                if (original != null) {
                    String playlistId = original.id;
                    // Every resource ID extra must be supplied: a missing one defaults to 0, which
                    // is not a valid resource ID.
                    int fileIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        playlist = null;
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so a CANCEL arriving in onStartCommand or
                            // onDestroy can reach the builder while it works.
                            playlistExpander = new Playlist.PlaylistBuilder(original.id, original.title);
                            if (playlistExpander != null) {
                                // Get the arrays of files, titles, descriptions and track types
                                final String[] files = res.getStringArray(fileIds);
                                final String[] titles = res.getStringArray(titleIds);
                                final String[] description = res.getStringArray(descriptionIds);
                                final String[] trackTypes = res.getStringArray(trackTypeIds);
                                // The expanded playlist keeps the original's id, title and
                                // metadata; only the tracks are added.
                                playlistExpander.description = original.description;
                                playlistExpander.imageUrl = original.imageUrl;
                                playlistExpander.author = original.author;
                                playlistExpander.link = original.link;
                                playlist = playlistExpander.addTracks(files, titles, description, trackTypes).build();
                            } else
                                playlist = null;
                        } else
                            playlist = null;
                    }

                    // Cancellation is checked first, so a playlist built after a cancel is
                    // discarded, not published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let the audio service know the playlist has been expanded
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                            broadcastPlaylistExpanded(playlist);

                        // The save runs on this same thread and moves the status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so the error carries no playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, before the queued intent reaches the busy worker.
        String action = intent != null ? intent.getAction() : null;
        // Cancel here on the main thread, since onHandleIntent only runs once the current
        // operation has finished.
        if (intent != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf() without a start ID ends the service even if other intents are still
            // queued.
            stopSelf();
        }
        // The super call is still needed so IntentService queues the intent; a queued CANCEL does
        // nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Publishing the expanded playlist happens here, so receivers can read it from
        // getCurrentPlaylist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
        // the reader failed without throwing.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The loaded playlist becomes the current one before receivers are told.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it; onDestroy skips cancelling it while the
            // status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
                return;
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist result = null;
        PlaylistStatus errorStatus = null;

        if (playlistStore != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the playlist's
                // age.
                final long currentTime = System.currentTimeMillis();
                playlistStore.read(this, filename);

                // Only use the playlist if reading it wasn't cancelled and didn't fail. If
                // maxAgeMillisecs is set and the playlist is older than that, mark it as stale
                // instead of returning it.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // For example, a playlist saved at 1,000 and read at 3,601,000 is 3,600,000 ms
                    // old, which is fresh under a one-day limit. A negative age, from a save time
                    // later than now, also counts as stale.
                    final long playlistAge = currentTime - playlistStore.savedAtMillis;
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        result = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Point the audio service to the newly loaded playlist
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        // An exception status is applied after the try block. A cancelled or failed read without
        // an exception leaves the status at LOADING.
        if (errorStatus != null)
            setStatus(errorStatus);
        return result;
    }

    /**
     * The field and the preference are written together. commit() writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Set in prefs so the static status checks can read it
        saveStatus(STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        final SharedPreferences pref = getSharedPreferences("com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null){
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null){
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }
}
