/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the working playlist in a static field, and reports results through local broadcasts.
 * onHandleIntent picks the work from the intent action. A load reads a stored playlist through
 * Playlist.PlaylistLoader and checks its age, an expand rebuilds the shared playlist with string
 * arrays from resources through Playlist.PlaylistBuilder, and a save writes the shared playlist
 * under a filename. Every status change goes through setStatus, which stores it in a volatile
 * field and in private SharedPreferences, so static helpers such as getStatus can query it from
 * other components. Cancel intents are caught in onStartCommand on the main thread and set flags
 * that the worker checks after loading or expanding.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for loading playlists.
 */
public class Audio483639_PlaylistManager extends IntentService {

    /**
     * Filled with LOAD, EXPAND, SAVE or CANCEL to make the incoming actions; onHandleIntent and
     * onStartCommand compare them by equals.
     */
    private static final String ACTION_FORMAT = "com.mivorio.dev805483.app912635.Audio483639.PlaylistManager.action.%1$s";

    private static final String ACTION_LOAD = String.format(ACTION_FORMAT, "LOAD");

    private static final String ACTION_EXPAND = String.format(ACTION_FORMAT, "EXPAND");

    private static final String ACTION_SAVE = String.format(ACTION_FORMAT, "SAVE");

    private static final String ACTION_CANCEL = String.format(ACTION_FORMAT, "CANCEL");

    /**
     * Outgoing broadcast actions are built from this pattern and sent only through the
     * LocalBroadcastManager, so they stay inside this process.
     */
    private static final String BROADCAST_FORMAT = "com.mivorio.dev805483.app912635.Audio483639.PlaylistManager.broadcast.%1$s";

    /**
     * Notifies subscribers that the playlist has been loaded.
     */
    private static final String ACTION_LOADED = String.format(BROADCAST_FORMAT, "PLAYLIST_LOADED");

    /**
     * Sent after a successful expansion, with only the new playlist's id as an extra.
     */
    private static final String ACTION_EXPANDED = String.format(BROADCAST_FORMAT, "PLAYLIST_EXPANDED");

    /**
     * Notifies subscribers that the playlist has been saved.
     */
    private static final String ACTION_SAVED = String.format(BROADCAST_FORMAT, "PLAYLIST_SAVED");

    /**
     * Notifies subscribers that an operation failed or was cancelled.
     */
    private static final String ACTION_ERROR = String.format(BROADCAST_FORMAT, "ERROR");

    /**
     * Sent when a load finished without a playlist and without being cancelled; it carries the
     * status, such as STALE, NOT_FOUND or ERROR_LOADING, that explains why.
     */
    private static final String ACTION_NOT_LOADED = String.format(BROADCAST_FORMAT, "PLAYLIST_NOT_LOADED");

    private static final String EXTRA_FORMAT = "com.mivorio.dev805483.app912635.PlaylistManager.extra.%1$s";
    // Does not get applied when performing a playlist expansion.

    private static final String EXTRA_MAX_AGE_MILLISECS = String.format(EXTRA_FORMAT, "MAX_AGE_MILLISECS");

    private static final String EXTRA_FILENAME = String.format(EXTRA_FORMAT, "FILENAME");

    private static final String EXTRA_SAVE_AFTER_EXPANDING = String.format(EXTRA_FORMAT, "SAVE_AFTER_EXPANDING");

    private static final String EXTRA_PLAYLIST_ID = String.format(EXTRA_FORMAT, "PLAYLIST_ID");

    /**
     * Carries PlaylistStatus.name() so receivers can map it back with valueOf.
     */
    private static final String EXTRA_STATUS = String.format(EXTRA_FORMAT, "STATUS");

    private static final String EXTRA_FILES_RES_ID = String.format(EXTRA_FORMAT, "FILES_RES_ID");

    private static final String EXTRA_TITLES_RES_ID = String.format(EXTRA_FORMAT, "TITLES_RES_ID");

    private static final String EXTRA_DESCRIPTIONS_RES_ID = String.format(EXTRA_FORMAT, "DESCRIPTIONS_RES_ID");

    private static final String EXTRA_TRACK_TYPES_RES_ID = String.format(EXTRA_FORMAT, "TRACK_TYPES_RES_ID");

    /**
     * SharedPreferences file that holds the persisted status; getStatus reads it from other
     * contexts.
     */
    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483639.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    // Current playlist being loaded/saved.
    private static Playlist sSharedPlaylist;

    // Loader instance
    private volatile Playlist.PlaylistLoader loader;

    // Expander instance
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set from the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value written by setStatus; broadcastError copies it into its intent, so
     * setStatus must run before each broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio483639_PlaylistManager() {
        super("Audio483639_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String playlistId) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio483639_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistId);
        // A max age of 0 makes loadPlaylist accept a stored playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when the loader neither reports cancelled nor done and the
     * data is fresh enough; otherwise it returns null and leaves a status for the caller's
     * broadcast.
     */
    private Playlist loadPlaylist(String id, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, id);
                if (!(loader.isCancelled() || loader.isDone())) {
                    long lastModified = loader.lastModified;
                    long age = now - lastModified;
                    // A maxAge of zero or less disables the check. Example: maxAge 86,400,000 and
                    // a file modified two hours earlier gives age 7,200,000, which is within
                    // range, so the status becomes FRESH. A lastModified after now gives a
                    // negative age and STALE.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN until a status has been written; the stored string must be a PlaylistStatus
     * name, since valueOf throws IllegalArgumentException on any other value.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(
                    sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Same text as the start of the action and broadcast formats, without the action/ or
     * broadcast/ segment.
     */
    public static String getPrefix() {
        return "com.mivorio.dev805483.app912635.Audio483639.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that later expand and save requests work on.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sSharedPlaylist = playlist;
    }

    /**
     * On success it sends ACTION_SAVED and returns early. A null playlist, a null or empty id, or
     * an IOException all fall through to ERROR_SAVING and an error broadcast carrying the id,
     * which may be null.
     */
    private void savePlaylist(Playlist playlist, String playlistId) {

        if (playlist != null && playlistId != null && !"".equals(playlistId)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader, so onDestroy and a cancel request act on this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistId);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistId);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistId, null);
    }

    /**
     * Set the currently working status of the service. Persist in preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it, and the preference write lets
        // the static queries see the new state.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * Broadcast to anyone who cares.
     */
    private void broadcastPlaylistSaved(String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a status read right after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast to anyone who cares.
     */
    private void broadcastError(String playlistId, String sharedId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn why the operation failed from this status, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistId != null) {
            intent.putExtra(EXTRA_FILENAME, playlistId);
        }
        if (sharedId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, sharedId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sSharedPlaylist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus call even from another
     * component.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate must run before any broadcast helper is called, since they all use this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING, the loader is not marked cancelled here, so an in-progress
        // save is left alone.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;

            }
        }
        if (expander != null && (expander.isRunning() || expander.isDone())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Loads, expands or saves the shared playlist according to the intent's action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // All work here runs on the single worker thread, so requests are handled one after
        // another in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistId = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a stored playlist older than one day is rejected as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                if (playlistId != null && !"".equals(playlistId)) {
                    playlist = loadPlaylist(playlistId, maxAge);

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistId, null);
                    return;
                }

                // Cancellation wins over any result: even a built playlist is dropped and
                // CANCELLED_LOADING is broadcast.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistId, null);

                } else {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on a successful load, so a failed
                        // load keeps the previous one.
                        sSharedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, playlistId);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(loadedIntent);

                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, playlistId);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a local copy so the rest of this branch uses one playlist even if
                // setSharedPlaylist is called meanwhile.
                Playlist prePlaylist = sSharedPlaylist;
                if (prePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String prePlaylistId = prePlaylist.playlistId;
                Playlist playlist = null;
                // The four resource ids default to 0 when absent; each is passed to
                // Resources.getStringArray, so a caller needs to supply all of them.
                final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistId = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A missing filename does not, so savePlaylist
                // then gets a null id and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(playlistId) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a cancel that arrives first skips the
                // whole expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prePlaylist.playlistId);

                    return;
                } else if (prePlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(prePlaylist.playlistId, prePlaylist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesRes);
                            String[] titles = resources.getStringArray(titlesRes);
                            String[] descriptions = resources.getStringArray(descriptionsRes);
                            String[] trackTypes = resources.getStringArray(trackTypesRes);
                            Playlist.PlaylistBuilder builder = expander;
                            // The builder starts from the shared playlist's files, titles,
                            // descriptions and track types, and the resource arrays are then given
                            // to withResources.
                            builder.files = prePlaylist.files;
                            builder.titles = prePlaylist.titles;
                            builder.descriptions = prePlaylist.descriptions;
                            builder.trackTypes = prePlaylist.trackTypes;
                            playlist = builder.withResources(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during the build is checked here and overrides any
                // playlist that was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prePlaylistId);

                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; the broadcast below carries
                    // the same one.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // Successful expansion, broadcast updated values.
                        Intent expansionIntent = new Intent();
                        expansionIntent.setAction(ACTION_EXPANDED);
                        expansionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the shared one, so a later save or expand
                        // works on it.
                        sSharedPlaylist = playlist;
                        expansionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(expansionIntent);
                    }

                    // Runs after the EXPANDED broadcast, so receivers first see ACTION_EXPANDED
                    // and then ACTION_SAVED or ACTION_ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, prePlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = sSharedPlaylist;
                // Saves whatever playlist is shared at this moment; if none has been loaded or
                // set, savePlaylist broadcasts ERROR_SAVING.
                String playlistId = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, playlistId);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand(...).
            }
        }
    }

    /**
     * Handles cancel requests right away instead of queueing them behind the running work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy with an
        // earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so a running load or a queued expand on this service
                // instance reports itself as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ends the service after the queued work, which leads to onDestroy; the cancel
                // intent is still queued below and reaches onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        // Delegating keeps the IntentService queue working for every other action.
        return super.onStartCommand(intent, flags, startId);
    }
}
