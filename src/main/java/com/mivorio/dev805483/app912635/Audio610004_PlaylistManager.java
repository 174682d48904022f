/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by the LOAD, EXPAND and SAVE intent actions, and reports each outcome through
 * LocalBroadcastManager broadcasts. Every step goes through setStatus, which keeps the status in a
 * volatile field and also commits it to private SharedPreferences, so the static getStatus helpers
 * can answer from any component without a running service. The last loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND reads as its input and SAVE writes out, so
 * EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist call. CANCEL is handled in
 * onStartCommand on the main thread by setting flags that the loader and expander check, and
 * onDestroy cancels them the same way.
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
public class Audio610004_PlaylistManager extends IntentService {
    /**
     * Set by loadPlaylist and savePlaylist, and read from the main thread by onStartCommand and
     * onDestroy to cancel it, hence volatile; it holds the most recent loader, which is not
     * necessarily still running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Created for each EXPAND request and kept so that CANCEL and onDestroy can reach it from the
     * main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a CANCEL intent and never cleared, so once true every later LOAD in this
     * instance reports CANCELLED_LOADING, and every EXPAND with a current playlist reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; the broadcasts read it for
     * EXTRA_STATUS, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives the service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio610004_PlaylistManager() {
        super("Audio610004_PlaylistManager");
    }

    /**
     * Loads the file, rejects it as stale when maxAgeMillisecs is positive, and otherwise builds
     * the playlist. It returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING on
     * failure, and a cancelled or failed load returns null without changing the status. Example
     * with the one-day limit of 86400000 ms: a file last modified 90000000 ms before start has age
     * 90000000, which is over the limit, so the status becomes STALE and null is returned. With
     * maxAgeMillisecs 0, as from createLoadIntent, any age is accepted.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading so the age is measured from when the request started, not
                // from after the read.
                long start = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // The loader stops part way through loading if onDestroy() is called.
                // Return null here if it was cancelled or failed to load.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;
                long cachedAt = playlistLoader.lastModified;
                long age = start - cachedAt;
                if (maxAgeMillisecs > 0) {
                    // A negative age means the modification time is later than the start time, and
                    // that case is treated as stale too.
                    if (age < 0 || age > maxAgeMillisecs) {
                        // The file exists but is 'stale'
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told about the new playlist before onHandleIntent sends the
                // LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /* package */ static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /* package */ static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every broadcast helper sends through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel / clean-up as necessary
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    // Set the state and the loader will exit as soon as possible
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                // Set the state and the expander will exit as soon as possible
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is initiated by caller
                cancelled = true;
                // This will ensure an emergency exit from possible loading and parsing
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                // This will ensure an emergency exit from possible expanding of playlist
                if (playlistExpander != null) playlistExpander.cancel();
                // Finish this service as soon as possible; onDestroy() above will be called shortly.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename goes straight to ERROR_LOADING without using the
                // loader.
                if (filename != null && !"".equals(filename)) {
                    // Load playlist from the filename given
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading because CANCEL can arrive while loadPlaylist runs, and
                    // cancellation wins even if a playlist was built. The expander check also
                    // catches an expander that was cancelled during an earlier EXPAND in this same
                    // instance.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancelled before able to load the playlist (due to activity finishing?)
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast loaded so that listeners can get it and use it
                        if (playlist != null) {
                            // Broadcast it only if it's been defined
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so receivers that call getCurrentPlaylist()
                            // get this playlist.
                            currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    } else {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded, using the status left by
                        // loadPlaylist, such as STALE or NOT_FOUND.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Notify them
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand current playlist, if there is one
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The expanded playlist is built from the resource ids for: n audio files,
                    // the titles for these audio files, the descriptions and the track types
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here, so a null filename still
                    // passes and savePlaylist then reports ERROR_SAVING. Example: with no filename
                    // extra and EXTRA_SAVE_AFTER_EXPANDING true, save is true, so the expanded
                    // playlist is broadcast and then savePlaylist broadcasts an error.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Notify them that playlist has been _not_ expanded
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Expand the playlist using the resources
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    // Each of the four ids must name a string-array resource,
                                    // since getStringArray throws Resources.NotFoundException for
                                    // an id that doesn't, including the default 0.
                                    String[] files = res.getStringArray(filesId);
                                    String[] titles = res.getStringArray(titlesId);
                                    String[] descs = res.getStringArray(descsId);
                                    String[] types = res.getStringArray(typesId);
                                    // The builder starts with only the id and title, so the other
                                    // playlist fields are copied across one by one.
                                    playlistExpander.creator = playlist.creator;
                                    playlistExpander.image = playlist.image;
                                    playlistExpander.info = playlist.info;
                                    playlistExpander.location = playlist.location;
                                    expanded = playlistExpander.addTracks(files, titles, descs, types).build();
                                }
                            }
                        }
                    }
                    // A cancel during addTracks or build is reported as a cancellation even if
                    // build still returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Be sure to notify that we're cancelled, NOT an error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Notify them
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the audio service
                        AudioService.onPlaylistExpanded(expanded);
                        // Broadcast it only if it's been defined
                        if (expanded != null) {
                            Intent e = new Intent();
                            e.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            e.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so that receivers and any later SAVE
                            // see the expanded playlist.
                            currentPlaylist = expanded;
                            e.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(e);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners get EXPANDED
                        // first and then either SAVED or ERROR.
                        if (save) {
                            // Saving executes as part of this ACTION_EXPAND
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Notify them
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Notify them
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save current playlist
                setStatus(PlaylistStatus.SAVING);
                // Save to the filename provided
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or an empty filename ends
                // in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    /**
     * Sends whatever status is current at the moment of the call, so callers set the status first;
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notLoaded = new Intent();
        notLoaded.setAction(BROADCAST_ERROR);
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        notLoaded.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notLoaded.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notLoaded.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notLoaded);
    }

    /**
     * Checks its inputs, then writes through a new loader wrapping the playlist; that loader
     * replaces playlistLoader, so CANCEL and onDestroy act on it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the new copy
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Notify them
            broadcastError(filename, null);
            return;
        }
        // The SAVING status keeps onDestroy from cancelling this loader, though a CANCEL intent
        // still does.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Notify them
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                // Notify them
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    private static final String PREFERENCES_NAME    = "com.mivorio.dev805483.app912635.Audio610004.PlaylistManager";
    private static final String PREF_STATUS         = "STATUS";

    /**
     * Action and broadcast names share this prefix, which getActionPrefix returns.
     */
    private static final String ACTION_PREFIX        = "com.mivorio.dev805483.app912635.Audio610004.PlaylistManager.";
    private static final String ACTION_LOAD          = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE          = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND        = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL        = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX        = "com.mivorio.dev805483.app912635.PlaylistManager.";
    /* package */ static final String EXTRA_FILENAME                 = EXTRA_PREFIX + "extra.FILENAME";
    /* package */ static final String EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /* package */ static final String EXTRA_FILES_RES_ID             = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /* package */ static final String EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /* package */ static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /* package */ static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /* package */ static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /* package */ static final String EXTRA_STATUS                   = EXTRA_PREFIX + "extra.STATUS";
    /* package */ static final String EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PREFIX             = ACTION_PREFIX + "broadcast.";
    /* package */ static final String BROADCAST_PLAYLIST_LOADED      = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /* package */ static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /* package */ static final String BROADCAST_PLAYLIST_EXPANDED    = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /* package */ static final String BROADCAST_PLAYLIST_SAVED       = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /* package */ static final String BROADCAST_ERROR                 = BROADCAST_PREFIX + "ERROR";

    /**
    * Creates an intent for this service to load the given playlist file
    * without any limit on its age.
    *
    * @see IntentService
    */
    /* package */ static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent for this service; the max age of 0 turns off the staleness check in
        // loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio610004_PlaylistManager.class);
        intent.putExtra(Audio610004_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio610004_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);   // No age limit
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
