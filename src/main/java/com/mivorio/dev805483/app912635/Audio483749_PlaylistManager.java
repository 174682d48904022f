/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records a PlaylistStatus in private
 * SharedPreferences, so other components can poll progress through readStatus and the is… helpers.
 * A loaded or expanded playlist is kept in the static sharedPlaylist, which EXPAND and SAVE take
 * as their input, so a load or setSharedPlaylist must come first. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the running loader or builder while the worker is
 * still busy. The worker checks those flags after each step.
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

public class Audio483749_PlaylistManager extends IntentService {
    /**
     * The static field initializers below call this, so every action and broadcast name starts
     * with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev805483.app912635.Audio483749.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";

    private static final String STATUS_FILENAME = "com.mivorio.dev805483.app912635.Audio483749.PlaylistManager";
    /**
     * Static, so it outlives one service instance; LOAD and EXPAND replace it only on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL in onStartCommand; the worker reads it after a load and before building in
     * EXPAND.
     */
    private volatile boolean cancelled;

    public Audio483749_PlaylistManager() {
        super("Audio483749_PlaylistManager");
    }

    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast report
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Returns the playlist only when the read succeeded and is young enough; otherwise returns
     * null with the reason in status. If the loader ends cancelled or failed without throwing,
     * status is left as the caller set it, LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTimestamp = System.currentTimeMillis();

                loader.read(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is measured from the moment reading started. A file stamped 1000 ms
                    // before that gives age 1000 and passes a limit of 86400000. A stamp later
                    // than the start gives a negative age, which is STALE under any positive
                    // limit.
                    long age = startTimestamp - loader.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        result = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file becomes NOT_FOUND rather than an error; any other I/O failure
                // becomes ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Builds a LOAD request with a max age of 0, which accepts the saved playlist however old it
     * is. A LOAD intent lacking the extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio483749_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN until a status has been stored. saveStatus stores the enum name, which
     * valueOf maps back; a string that is no constant name would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(statusPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or writing throws
     * IOException, it ends in ERROR_SAVING plus an error broadcast. The early return keeps the
     * success path, SAVED plus a SAVED broadcast, from reaching those error lines.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Playlist result = playlist;
        if (result != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                loader = new Playlist.PlaylistLoader(result);
                if (loader == null) {
                    return;
                }

                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preferences copy in step, so readStatus in another component sees
     * the same stage.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on.
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the failing stage from the status name; the filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 86400000 ms, one day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result. A cancel landing after the read
                // finished still gives CANCELLED_LOADING, and the playlist is then neither stored
                // in sharedPlaylist nor broadcast.
                if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Playlist result = playlist;
                    if (result != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = result;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // Reached when the file was missing, stale or failed to read, or the loader
                    // stopped; the status name tells receivers which.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, this.status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(resultIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expands whatever sharedPlaylist holds; with none, it ends in ERROR_EXPANDING and the
            // error carries no id.
            Playlist playlist = sharedPlaylist;
            if (playlist != null) {
                final String playlistId = playlist.id;
                // All four ids must name string-array resources; the default 0 names none, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off even when the save extra is true.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist result = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);

                            String[] defaultTitles = resources.getStringArray(titlesResId);
                            String[] defaultDescriptions = resources.getStringArray(descriptionsResId);
                            String[] defaultTrackTypes = resources.getStringArray(trackTypesResId);

                            // The builder starts from the current playlist's id and title and
                            // takes over its details, attributes, metadata and settings; the
                            // tracks come from the resource arrays given to addTracks.
                            expander.details = playlist.details;
                            expander.attributes = playlist.attributes;
                            expander.metadata = playlist.metadata;
                            expander.settings = playlist.settings;

                            result = expander.addTracks(files, defaultTitles, defaultDescriptions, defaultTrackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during building takes precedence over a built result,
                // which is then dropped.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before sharedPlaylist is replaced and the broadcast
                    // goes out.
                    AudioService.onPlaylistExpanded(result);

                    if (result != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = result;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }

                    // Saving runs in this same call, so status moves from EXPANDED to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING only once its inputs pass, so this call shows the stage
            // even when it fails at once.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // do nothing
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
