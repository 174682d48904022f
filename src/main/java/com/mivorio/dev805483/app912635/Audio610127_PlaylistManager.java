/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * currently loaded playlist with tracks from string-array resources, and saving a playlist to a
 * file. The intent's action picks the branch in onHandleIntent, and each outcome is announced
 * through LocalBroadcastManager with the filename, playlist id or status as extras. setStatus
 * records progress both in a field and in SharedPreferences, so the static readStatus and is...
 * helpers can answer from any component without a service instance. The last loaded or expanded
 * playlist lives in a static field shared with callers. A cancel intent is acted on in
 * onStartCommand, on the main thread, while the worker may still be busy.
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
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio610127_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file that holds the persisted status, stored under the key in STATUS.
     */
    private static final String PREFS = "com.mivorio.dev805483.app912635.Audio610127.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio610127.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio610127.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio610127.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio610127.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio610127.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio610127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio610127.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio610127.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio610127.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * touch them while onHandleIntent may be using them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so later LOAD and EXPAND intents handled by
     * this instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is the source playlist for EXPAND and
     * SAVE.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    public Audio610127_PlaylistManager() {
        super("Audio610127_PlaylistManager");
    }

    /**
     * A max age of 0 makes load skip the age check, so the file is read however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio610127_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Opens the file, and reads it only if its timestamp is within maxAgeMillis. Returns the
     * playlist on success, and otherwise null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled or failed loader returns null without recording a status, leaving
     * whatever the caller set.
     */
    private Playlist load(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        try {
            // The time is taken before open, so the age is measured from when the request started
            // rather than after the file was opened.
            long currentTimeMillis = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.isFailed())
                return null;
            long ageMillis = currentTimeMillis - loader.timestamp;
            // With maxAgeMillis 86,400,000 and a timestamp one hour old, ageMillis is 3,600,000,
            // so the playlist is read. A timestamp in the future gives a negative age and is
            // treated as stale unless the check is disabled by maxAgeMillis <= 0.
            if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                Playlist playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist in loadedPlaylist
                // and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            status = PlaylistStatus.STALE;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // told apart from other read errors.
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return null;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context. Enum valueOf
     * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Common prefix of every ACTION_ and BROADCAST_ string above, usable by receivers to match
     * them; the EXTRA_ keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev805483.app912635.Audio610127.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without writing
     * anything.
     */
    private void save(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is recorded before the write so that onDestroy leaves this loader running instead
        // of cancelling a save in progress.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step; broadcasts read the field, so the status must
     * be set before each broadcast is built.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call that follows on another thread
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field at send time, which is why every caller sets the
     * status first. The filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last recorded step even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        // The broadcaster is obtained here because onCreate runs before any intent is delivered,
        // and every broadcast method relies on it.
        super.onCreate();
        // Obtain the shared Broadcaster object
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled when the service is destroyed, but a save is left alone,
        // matching the SAVING status that save records first.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
                expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time on its worker thread, so LOAD, EXPAND and
        // SAVE never overlap within one instance.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default applies only when the extra is absent: 24 × 60 × 60000 = 86,400,000 ms.
            // createLoadIntent always supplies 0 instead.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, (24 * 60 * 60000));  // 24 hours by default
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = load(filename, maxAgeMillis);
            // Cancellation is checked after load returns, so a cancelled load is reported as
            // CANCELLED_LOADING even if it produced a playlist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever load left: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING if the loader was cancelled or failed.
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(localIntent);
                return;
            }
            if (playlist != null) {
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending, so receivers of the broadcast can fetch it through
                // getLoadedPlaylist.
                loadedPlaylist = playlist;
                localIntent.putExtra(EXTRA_FILENAME, filename);
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(localIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the static loadedPlaylist, so a LOAD must have
            // succeeded, or setLoadedPlaylist been called, in this process first.
            Playlist fromPlaylist = loadedPlaylist;
            if (fromPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String fromPlaylistId = fromPlaylist.id;
            // These resource ids are required: a missing extra reads as 0, which getStringArray
            // rejects with Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a filename that is not empty. A null filename passes
            // this test, and save then reports it as ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist toPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, fromPlaylist.id);
                return;
            } else if (fromPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = fromPlaylist.description;
                        expander.artworkUrl = fromPlaylist.artworkUrl;
                        expander.author = fromPlaylist.author;
                        expander.copyright = fromPlaylist.copyright;
                        toPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after building, because a cancel from the main thread can arrive while
            // addTracks is running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, fromPlaylist.id);
                return;
            }
            if (toPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, fromPlaylistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            // Called with the expanded playlist, before loadedPlaylist is replaced.
            AudioService.onPlaylistExpanded(toPlaylist);
            if (toPlaylist != null) {
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = toPlaylist;
                localIntent.putExtra(EXTRA_PLAYLIST_ID, toPlaylist.id);
                localBroadcastManager.sendBroadcast(localIntent);
            }
            if (saveAfterExpanding) {
                // Runs only after the EXPANDED broadcast, so receivers hear of the expansion
                // before the save result.
                save(toPlaylist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // save records SAVING again, or ERROR_SAVING if loadedPlaylist or the filename is
            // missing.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            save(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the work it targets. stopSelf leads to onDestroy, which
        // cancels any pending or running loader and expander.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
