/*
 * Runs playlist work on an IntentService worker thread, one intent at a time, and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD reads a file
 * through a PlaylistLoader, EXPAND builds a larger playlist from string-array resources through a
 * PlaylistBuilder, and SAVE writes the current playlist. Each status change goes through
 * setStatus, which keeps it in a volatile field and commits it to shared preferences, so the
 * static getStatus helpers can read it with only a context. A loaded or expanded playlist is kept
 * in a static field shared by service instances. CANCEL is intercepted in onStartCommand on the
 * main thread, which sets flags that the worker checks after each step.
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

public class Audio609984_PlaylistManager extends IntentService {

    /**
     * Replaced by each loadPlaylist and savePlaylist call. It is volatile because onStartCommand
     * and onDestroy read it and mark it cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Builder for the current EXPAND; the main thread may cancel it through onStartCommand or
     * onDestroy.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * In-memory copy of the last status set. sendErrorBroadcast and the PLAYLIST_NOT_LOADED
     * broadcast send its name, while getStatus reads the copy persisted in shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never reset, so once it is set, later LOAD and EXPAND
     * intents handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every broadcast from this service goes through it, so receivers must
     * register with LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static so that it is shared among service instances in the process.
     */
    private static Playlist currentPlaylist;

    public Audio609984_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio609984_PlaylistManager");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Static utility methods
    ///////////////////////////////////////////////////////////////////////////

    public static String getActionPrefix() {
        return "com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        // onHandleIntent also assigns the field directly after a successful load or expand.
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so it needs no service
        // instance and reflects the last committed value, even one written by an earlier instance.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String playlistFile) {

        // The max age of 0 makes loadPlaylist skip its age check, so this intent loads the file
        // however old it is; a LOAD intent without this extra gets 86400000 ms in onHandleIntent.
        Intent load_intent = new Intent("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.action.LOAD", null, context, Audio609984_PlaylistManager.class);
        load_intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", playlistFile);
        load_intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return load_intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so an in-progress write is not marked cancelled;
        // a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Status is set
     * for stale, missing, unreadable and failed. When cancelled it stays as the caller left it.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {

        // Stays null on every path except a successful read, which is what onHandleIntent tests to
        // choose its broadcast.
        Playlist loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        try {

            if (playlistLoader != null) {

                // Taken before open so the age is measured from when loading started. With a max
                // age of 86400000 and a file timestamp 90000000 ms earlier, the age exceeds the
                // limit and the result is STALE; a negative age from a future timestamp is also
                // STALE.
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, playlistFile);

                // If open ends cancelled but not failed, neither branch runs and the status stays
                // LOADING; onHandleIntent then sees the loader's cancelled state and sets
                // CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0) {
                        if (age < 0 || age > maxAgeMillisecs) {
                            loadedPlaylist = null;
                            setStatus(PlaylistStatus.STALE);
                            return loadedPlaylist;
                        }
                    }
                    loadedPlaylist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends its
                    // PLAYLIST_LOADED broadcast.
                    AudioService.playlistLoaded(loadedPlaylist);
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // The exception is logged and the method returns null, which leads onHandleIntent to
            // send PLAYLIST_NOT_LOADED carrying ERROR_LOADING.
            e.printStackTrace(); // continue anyway
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename skips the loader entirely and yields an ERROR
                // broadcast that has a status but no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL is discarded and currentPlaylist keeps its previous value.
                    if (cancelled || (playlistLoader!= null && playlistLoader.isCancelled()) || (playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            Audio609984_PlaylistManager.currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        loadedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
                        loadedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the static currentPlaylist, so it depends on an earlier
                // successful LOAD or expand in this process.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // Each resource id falls back to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING after the expansion has been broadcast.
                    final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Checked before any resources are read, so a CANCEL that arrived earlier
                    // skips the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the loaded playlist's id and title, copies its
                            // description, author, subtitle and artwork, then adds tracks from the
                            // four string arrays looked up by resource id.
                            playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descField1s = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.subtitle = loadedPlaylist.subtitle;
                                playlistExpander.artwork = loadedPlaylist.artwork;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descField1s, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build returns, so a cancel during addTracks discards the built
                    // playlist and leaves currentPlaylist unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist, so a later SAVE or EXPAND works on the
                            // expanded one.
                            Audio609984_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving runs on the same worker thread right away, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and its
                        // broadcast follows PLAYLIST_EXPANDED.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else {
                    // With no current playlist the id is still null, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if ("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes whatever currentPlaylist holds at the time the intent is
                // handled.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reused by SAVE and by EXPAND with save-after; a null playlist, or a null or empty filename,
     * ends as ERROR_SAVING without touching the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
            }

            setStatus(PlaylistStatus.SAVING);

            // Replaces playlistLoader, so a CANCEL arriving now targets this writer, while
            // onDestroy leaves it alone because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
    }

    private void sendSavedBroadcast(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Sends the current value of the status field, so each caller sets the status before calling
     * this.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * The field is updated before the persisted copy, so the broadcasts and getStatus agree once
     * the commit finishes.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Runs on the main thread when each intent arrives, before it is queued, which lets CANCEL
     * take effect while the worker is still busy. The CANCEL intent is still passed to super, so
     * it is queued too, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio609984.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy cancelling any
                // loader or expander that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
