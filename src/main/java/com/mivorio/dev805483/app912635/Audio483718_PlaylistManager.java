/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The last loaded or expanded playlist is kept in a
 * static field that later expand and save requests read, so one of those needs a prior load or a
 * setCurrentPlaylist call. Every status change is written both to a volatile field and to a
 * private preferences file, and the static query helpers read that file. A cancel request is
 * handled on the main thread in onStartCommand, which sets flags that the worker checks after each
 * long step.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev805483.app912635.Playlist.PlaylistBuilder;
import com.mivorio.dev805483.app912635.Playlist.PlaylistLoader;
import com.mivorio.dev805483.app912635.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in a background thread.
 */
public class Audio483718_PlaylistManager extends IntentService {

    /**
     * Used only by getActionPrefix; the request and broadcast action strings begin with that
     * prefix, but the extra keys do not.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev805483.app912635.Audio483718";
    /**
     * The preferences file holds only the STATUS key, so a status persists beyond this service
     * instance and can be read from any Context.
     */
    private static final String PREFERENCES_FILE = "com.mivorio.dev805483.app912635.Audio483718.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * 24 hours (24 × 60 × 60 × 1000 ms), used when a load intent carries no max-age extra.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Requests handled in onHandleIntent, except ACTION_CANCEL, whose work happens in
     * onStartCommand before the intent is queued.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483718.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483718.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483718.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483718.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, each sent through LocalBroadcastManager with CATEGORY_DEFAULT; ERROR and
     * PLAYLIST_NOT_LOADED carry EXTRA_STATUS with the status name at the time of sending.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio483718.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio483718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio483718.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio483718.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev805483.app912635.Audio483718.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read on the main thread in onDestroy; broadcastError reads
     * it for EXTRA_STATUS, so setStatus must run before any broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy may mark it CANCELLED from
     * the main thread while the worker is using it.
     */
    private volatile PlaylistLoader playlistStorage;
    /**
     * Set by a CANCEL intent and never cleared in this instance, so later loads publish
     * CANCELLED_LOADING and later expands stop early.
     */
    private volatile boolean cancelled;
    /**
     * Assigned before expanding starts so that a cancel arriving on the main thread can reach the
     * builder in use.
     */
    private volatile PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; set after a successful load or expand and read
     * by expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public static String getActionPrefix() {
        return PACKAGE_NAME + ".PlaylistManager.";
    }

    /**
     * The name becomes the worker thread's name.
     */
    public Audio483718_PlaylistManager() {
        super(Audio483718_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio483718_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The three helpers below read the persisted status rather than the field, so they work from
     * any component without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise the stored enum name is mapped back with
     * valueOf, which throws IllegalArgumentException for a name that matches no PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            String statusName = settings.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }
        return playlistStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onHandleIntent and the broadcast helpers use it and run only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the status unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoadingOrExpanding is true for the whole file read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_MAX_AGE_MILLISECS);
                // A null filename gives an ERROR broadcast without EXTRA_FILENAME; an empty one
                // includes it as "".
                if ((filename == null) || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and
                    // returns a playlist only in the FRESH case.
                    final Playlist playlist = loadPlaylist(filename,
                            maxAgeMillisecs);
                    // Don't publish the loaded playlist if the service or
                    // any of its tasks has been cancelled.
                    if (cancelled || ((playlistStorage != null) && playlistStorage.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // EXTRA_STATUS lets receivers tell a stale file from a missing or
                        // unreadable one; if the loader reported an error, loadPlaylist set no
                        // status, so the extra still reads LOADING.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so that a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on whatever playlist the last load, expand or setCurrentPlaylist
                // left; null leads to ERROR_EXPANDING with no playlist id.
                final Playlist playlist = currentPlaylist;
                String id = null;
                final Playlist expandedPlaylist;
                if (playlist != null) {
                    id = playlist.id;
                    // A missing resource id defaults to 0, which is not a valid id, so the
                    // getStringArray calls below would throw Resources.NotFoundException.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    final int titlesId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes the empty-string test, since "".equals(null) is
                    // false; savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Don't attempt to expand the playlist if the service has
                    // been cancelled.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // Returns without clearing currentPlaylist and without a PLAYLIST_EXPANDED
                        // broadcast.
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // Seeded with the current playlist's id and name; storing it in the
                            // field before expand runs lets onStartCommand cancel it mid-way.
                            playlistExpander = new PlaylistBuilder(playlist.id,
                                    playlist.name);
                            if (playlistExpander == null) {
                                expandedPlaylist = null;
                            } else {
                                final String[] files = resources
                                        .getStringArray(filesId);
                                final String[] titles = resources
                                        .getStringArray(titlesId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesId);
                                // The builder starts from the current playlist's four lists and
                                // receives the four resource arrays through expand; build then
                                // produces a new Playlist, leaving the current one in place until
                                // publication below.
                                playlistExpander.files = playlist.files;
                                playlistExpander.titles = playlist.titles;
                                playlistExpander.descriptions = playlist.descriptions;
                                playlistExpander.trackTypes = playlist.trackTypes;
                                expandedPlaylist = playlistExpander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    } else
                        expandedPlaylist = null;
                    // Don't publish the expanded playlist if expanding has
                    // been cancelled.
                    final PlaylistBuilder expander = this.playlistExpander;
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        // Status is set before AudioService is notified and before currentPlaylist
                        // is replaced, so both see EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs inside this request on the same thread, so the status
                        // moves EXPANDED, SAVING, then SAVED or ERROR_SAVING, and PLAYLIST_SAVED
                        // follows PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (playlistStorage != null)
                && (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service and leads to onDestroy; the CANCEL intent still goes
                // to super and, if handled, hits the empty branch in onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio483718_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStorage = new PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // The time is taken before loading; age is now minus the stored timestamp, so with
                // the 86,400,000 ms default a file saved 90,000,000 ms ago is STALE and null is
                // returned.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // Returns null without setting a status, leaving the caller to detect
                // cancellation.
                if (playlistStorage.isCancelled() || playlistStorage.hasError())
                    return null;
                final long ageMillisecs = currentTimeMillis - playlistStorage.timestamp;
                // A maximum age of zero or less accepts a playlist of any age.
                if (maxAgeMillisecs <= 0
                        || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                    playlist = playlistStorage.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.updateCurrentPlaylist(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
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
        // A null playlist or a null or empty filename skips the write and reports ERROR_SAVING
        // together with an ERROR broadcast.
        boolean savedOK = playlist != null && filename != null
                && !"".equals(filename);
        if (savedOK) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that onDestroy, seeing status SAVING, leaves this save
            // uncancelled.
            playlistStorage = new PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    savedOK = false;
                }
            } else
                savedOK = false;
        }
        if (!savedOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously on the worker thread, so readStatus from another thread sees
        // the new value once setStatus returns.
        writeStatusPref(STATUS, status);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS takes the current status, so callers set the failure status first; the filename
     * and id extras are added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
