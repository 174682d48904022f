/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader and keeps it only when it is younger than the requested max age. EXPAND
 * rebuilds the shared playlist with extra tracks from string-array resources via
 * Playlist.PlaylistBuilder, and SAVE writes the shared playlist to a file. Each step's
 * PlaylistStatus goes into a field and into shared preferences, so the static helpers can read it
 * from any ContextWrapper. A CANCEL intent is acted on in onStartCommand on the main thread: it
 * marks the live loader or builder cancelled, and the worker sees this at its next check.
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
import java.util.concurrent.TimeUnit;

public class Audio483619_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. broadcastLoaded and broadcastExpanded set it
     * on the worker thread before they send, and callers can set it through setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread. The loader is replaced for every load and
     * for every save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Mirrors the last value passed to setStatus. broadcastError and broadcastNotLoaded send its
     * name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set only by a CANCEL intent and never cleared, so once it is set, every later LOAD or EXPAND
     * handled by this same instance ends as cancelled.
     */
    private volatile boolean cancelRequested;

    public Audio483619_PlaylistManager() {
        super("Audio483619_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file without any age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio483619_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylistFile; an intent without this extra gets one
        // day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted value under the same STATUS key that saveStatus writes, not the status
     * field, so it reflects the last status any instance stored. With nothing stored it returns
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
        SharedPreferences pm = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (pm != null && pm.contains("STATUS")) {
            statusResult = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusResult;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.";
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        Audio483619_PlaylistManager.sharedPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts from this manager stay inside the app's own process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker thread is busy with
            // the running job; setting the flags now lets that job notice the cancel at its next
            // check.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // The CANCEL intent still goes to super below and is queued, but onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the save loader, so it is left alone here;
        // otherwise only a pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 86,400,000 ms, when the extra is missing; createLoadIntent
                // always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, and no loader is created.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylistFile(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, so a cancel overrides a FRESH status. The playlist may
                // already have gone to AudioService.onPlaylistLoaded, but it is neither broadcast
                // nor stored in sharedPlaylist.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    // Here status is whatever loadPlaylistFile left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported failure.
                    broadcastNotLoaded(filename, status);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist that an earlier load or expand stored.
                // Without one it ends at ERROR_EXPANDING, with neither a filename nor an id in the
                // broadcast.
                Playlist origPlaylist = sharedPlaylist;
                if (origPlaylist != null) {
                    final String origPlaylistId = origPlaylist.id;
                    Playlist expandedPlaylist = null;
                    final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion also needs the SAVE_AFTER_EXPANDING flag;
                    // savePlaylist itself rejects a null or empty filename with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before building, so a CANCEL that
                            // arrives meanwhile can call builder.cancel on it.
                            builder = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);
                            if (builder != null) {
                                // The four arrays are read from the resource ids passed in the
                                // intent and handed to addTracks together.
                                String[] files = res.getStringArray(fileNamesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata carries over from the original playlist; only the id
                                // and title go through the constructor.
                                builder.description = origPlaylist.description;
                                builder.artwork = origPlaylist.artwork;
                                builder.author = origPlaylist.author;
                                builder.copyright = origPlaylist.copyright;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building wins even when build returned a playlist, so
                    // nothing is broadcast or shared.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist, before broadcastExpanded swaps it in.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        // When saving, the status moves on from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. With no shared playlist or an empty
                // filename it ends at ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only for a fresh, successful, uncancelled load. Every other path returns
     * null and leaves its outcome in status.
     */
    private Playlist loadPlaylistFile(String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // Taken before loading, so the time spent loading does not count toward the age.
            final long lastCheckDate = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            // A max age of 0 or less disables the age check.
            long age = lastCheckDate - loader.timestamp;
            // Example: with maxAge 86,400,000 and a file timestamp 172,800,000 ms before
            // lastCheckDate, the age is twice the limit, so the result is STALE and null. A
            // timestamp later than lastCheckDate gives a negative age and is also STALE.
            if (!(maxAge > 0L && (age < 0L || age > maxAge))) {
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException fileNotFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException iex) {
            iex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Saves through a new loader that wraps the playlist. On success it sets SAVED and broadcasts
     * the filename. A null playlist, a null or empty filename, or an IOException all fall through
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the field makes this the loader that onDestroy leaves alone while status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, then the same value is persisted for readStatus.
        status = newStatus;
        saveStatus(PROPERTY_STATUS, newStatus);
    }

    private void saveStatus(final String propName, PlaylistStatus propValue) {
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(propName, propValue.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // sharedPlaylist is replaced before sending, so a receiver that calls
            // getSharedPlaylist gets this playlist.
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(final String filename, PlaylistStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so each caller sets the failure status before calling.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastLoaded, the new playlist is shared before any receiver hears of it.
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the private preferences file that holds the persisted status.
     */
    public static final String STATUS_PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483619.PlaylistManager";
    private static final String PROPERTY_STATUS = "STATUS";

    // The names Audio483619 uses for the methods above.
    static Playlist getPlaylist() { return getSharedPlaylist(); }
    public static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    /**
     * True while LOADING or EXPANDING.
     */
    static boolean isActive(ContextWrapper context) { return isLoadingOrExpanding(context); }
    /**
     * Forwards to isSavingOrExpanding, so it is true while EXPANDING as well as while SAVING.
     */
    static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
    static void setPlaylist(Playlist playlist) { setSharedPlaylist(playlist); }
}
