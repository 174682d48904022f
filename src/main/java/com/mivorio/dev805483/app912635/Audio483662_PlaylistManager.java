/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-app receivers through LocalBroadcastManager. A load reads a
 * playlist file through a PlaylistLoader and keeps it only if its timestamp is within the
 * requested age. An expand rebuilds the current playlist with entries from four string-array
 * resources through a PlaylistBuilder, and a save writes a playlist back through a new
 * PlaylistLoader. The result is held in a static field shared by all instances, and successful
 * loads and expansions are also handed to AudioService. Each step records a PlaylistStatus in a
 * field and in private SharedPreferences, so static helpers can query progress from any context,
 * while cancel requests take effect in onStartCommand before they are queued.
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
 * An {@link IntentService} that manages a Playlist. This service loads, expands and saves
 * playlists on a worker thread.
 */
public class Audio483662_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives each service instance; loads and expansions replace it, and
     * SAVE and EXPAND requests read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds a LOAD request whose maximum age is 0, which makes loadPlaylist skip its freshness
     * check and accept a saved list however old it is.
     */
    static Intent createLoadIntent(Context context, String presetPlaylist) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio483662_PlaylistManager.class);
        intent.putExtra(EXTRA_ACTION_ALL_FILENAME, presetPlaylist);
        intent.putExtra(EXTRA_ACTION_LOAD_MAX_AGE_MILLISEC, (long) 0);

        return intent;
    }

    // the loader reads and writes playlist files
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the running expansion; volatile because onStartCommand and onDestroy, on the main
     * thread, cancel it while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL request and never cleared, so on this instance every later LOAD is
     * reported as cancelled, and every later EXPAND is too once a current playlist exists.
     */
    private volatile boolean cancelled;

    /**
     * Last status set by this instance; broadcasts include its name, and onDestroy checks it so
     * that a running save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Sends every result as an in-process broadcast, so only receivers registered inside this app
     * get it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio483662_PlaylistManager() {
        super("Audio483662_PlaylistManager");
    }

    public static String getActionPrefix() {
        return package_name + ".Audio483662.PlaylistManager.";
    }

    /**
     * Declared before the action names because static initializers run in textual order and
     * getActionPrefix reads this field.
     */
    private static String package_name = "com.mivorio.dev805483.app912635";
    private static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys for requests and broadcasts; FILENAME and PLAYLIST_ID are shared by several
     * actions, while the others belong to one action each.
     */
    private static String EXTRA_ACTION_EXPAND_FILES_RES_ID = package_name + "." + "PlaylistManager" + ".extra.FILES_RES_ID";
    private static String EXTRA_ACTION_EXPAND_TITLES_RES_ID = package_name + "." + "PlaylistManager" + ".extra.TITLES_RES_ID";
    private static String EXTRA_ACTION_EXPAND_DESCRIPTIONS_RES_ID = package_name + "." + "PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    private static String EXTRA_ACTION_EXPAND_TRACK_TYPES_RES_ID = package_name + "." + "PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    private static String EXTRA_ACTION_LOAD_MAX_AGE_MILLISEC = package_name + "." + "PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    private static String EXTRA_ACTION_ALL_FILENAME = package_name + "." + "PlaylistManager" + ".extra.FILENAME";
    private static String EXTRA_ACTION_EXPAND_SAVE_AFTER = package_name + "." + "PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    private static String EXTRA_ALL_PLAYLIST_ID = package_name + "." + "PlaylistManager" + ".extra.PLAYLIST_ID";
    private static String EXTRA_ACTION_ERROR_STATUS = package_name + "." + "PlaylistManager" + ".extra.STATUS";

    /**
     * Reads the persisted status rather than a field, so it reflects the last step taken by any
     * instance; an expansion counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True only while an expansion is in progress, and also false after it has ended in EXPANDED
     * or an error.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * An expansion also counts as saving, since it may be followed by a save when SAVE_AFTER is
     * set.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the shared playlist without copying it; it is null until a load or expansion
     * succeeds or a caller sets one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only the loader is spared during SAVING; the expander below is cancelled whenever it is
        // active or working.
        if (status != PlaylistStatus.SAVING) {
            // don't cancel the loader while it is saving a playlist
            if ((loader != null) && ((loader.isActive()) || (loader.isWorking()))) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.isActive()) || (expander.isWorking()))) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch first persists a working status, so isLoading, isExpanding and isSaving
            // see it before any slow file or resource work starts.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_ACTION_ALL_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_ACTION_LOAD_MAX_AGE_MILLISEC,
                        86400000L);
                // A missing or empty name fails at once with ERROR_LOADING and an error broadcast
                // carrying no file name or id.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                } else {
                    // On success loadPlaylist has already set FRESH and notified AudioService; on
                    // failure it leaves NOT_FOUND, STALE or ERROR_LOADING in status.
                    final Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Any cancellation, whether by the flag, the loader or an expander still in
                    // the field, turns even a loaded playlist into CANCELLED_LOADING, and that
                    // playlist does not become current.
                    if ((!cancelled) && ((loader == null) || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        // Broadcast message
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent local = new Intent();
                                local.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                local.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(newPlaylist);
                                local.putExtra(EXTRA_ACTION_ALL_FILENAME, filename);
                                local.putExtra(EXTRA_ALL_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(local);
                            }
                        } else {
                            Intent local = new Intent();
                            local.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells receivers why nothing loaded, for example
                            // NOT_FOUND for a missing file or STALE for one older than the allowed
                            // age.
                            local.putExtra(EXTRA_ACTION_ERROR_STATUS, status.name());
                            local.putExtra(EXTRA_ACTION_ALL_FILENAME, filename);
                            broadcaster.sendBroadcast(local);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the shared playlist, so a concurrent setCurrentPlaylist
                // cannot change it halfway through building.
                final Playlist currentPlaylist = Audio483662_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                final String playlistId = currentPlaylist != null ? currentPlaylist.id : null;
                if (currentPlaylist != null) {
                    // All four resource ids default to 0 when an extra is absent; each must name a
                    // string array for getStringArray to succeed.
                    final int filesResIds = intent.getIntExtra(EXTRA_ACTION_EXPAND_FILES_RES_ID, 0);
                    final int titlesResIds = intent.getIntExtra(EXTRA_ACTION_EXPAND_TITLES_RES_ID, 0);
                    final int descriptionResIds = intent.getIntExtra(EXTRA_ACTION_EXPAND_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResIds = intent.getIntExtra(EXTRA_ACTION_EXPAND_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_ACTION_ALL_FILENAME);
                    // A null file name passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING after the expansion itself has succeeded.
                    final boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_ACTION_EXPAND_SAVE_AFTER, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, (currentPlaylist != null ? currentPlaylist.id
                                : null));
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder is stored in the field before the build, so a cancel
                            // arriving meanwhile can reach it.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResIds);
                                final String[] titles = resources.getStringArray(titlesResIds);
                                final String[] descriptions = resources.getStringArray(descriptionResIds);
                                final String[] trackTypes = resources.getStringArray(trackTypesResIds);
                                final Playlist.PlaylistBuilder builder = expander;
                                // Only the id, title, url, author, artwork and description carry
                                // over; the entries come entirely from the resource arrays.
                                builder.url = currentPlaylist.url;
                                builder.author = currentPlaylist.author;
                                builder.artworkUrl = currentPlaylist.artworkUrl;
                                builder.description = currentPlaylist.description;
                                expandedPlaylist = builder.withEntries(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so an expansion cancelled during build is
                    // reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order matters: status, then AudioService, then the current playlist and
                        // broadcast, and only then the optional save, which moves the status on to
                        // SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // hand the expanded playlist to AudioService
                        AudioService.notifyPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent local = new Intent();
                            local.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            local.putExtra(EXTRA_ALL_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(local);
                        }

                        if (saveAfter) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    // Reached when no playlist is current, so the error broadcast has neither a
                    // file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Audio483662_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_ACTION_ALL_FILENAME);
                // A null current playlist or a missing file name ends in ERROR_SAVING with an
                // error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel stops work in progress
        // instead of waiting behind it.
        String action = (intent != null) ? intent.getAction() : null;
        if ((intent != null) && (ACTION_CANCEL.equals(action))) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (expander != null) expander.cancel();
            // The cancel intent is still passed to super and queued, but onHandleIntent does
            // nothing for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the created playlist only when the file loaded, was not cancelled or failed, and is
     * young enough; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) try {
            // Taken before loading, so a slow read does not add to the measured age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // nothing to return
            } else {
                long age = now - loader.timestamp;
                // A maxAge of 0 or less disables the check; with the one-day default, a file saved
                // 90,000,000 ms earlier is 3,600,000 ms too old and is STALE, and a timestamp in
                // the future is also treated as stale.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    // the list has expired
                    setStatus(PlaylistStatus.STALE);
                } else {
                    newPlaylist = loader.create(this);
                    setStatus(PlaylistStatus.FRESH);

                    // hand the new list to AudioService
                    AudioService.notifyPlaylistLoaded(newPlaylist);
                }
            }
        } catch (FileNotFoundException ex) {
            // Caught before IOException because it is a subclass, so a missing file gets its own
            // NOT_FOUND status instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist, which is the loader onDestroy
     * leaves running while status is SAVING.
     */
    private void savePlaylist(Playlist newPlaylist, String filename) {
        if ((newPlaylist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(newPlaylist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                // SAVED is recorded before the broadcast and the early return, so receivers that
                // call readStatus see the final status.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached both for rejected input and after a failed write, so every save that does not
        // finish ends with ERROR_SAVING and an error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; it uses the same preference file name as
     * putStatus, which must stay in step.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final String STATUS_KEY = "STATUS";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev805483.app912635.Audio483662.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Keeps the field and the stored copy in step; the field feeds broadcasts and onDestroy, and
     * the stored copy feeds the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev805483.app912635.Audio483662.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker goes
                // on to its next step.
                editor.commit();
            }
        }
    }

    /**
     * Tells receivers a save finished; the intent carries only the file name.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent local = new Intent();
        local.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_ACTION_ALL_FILENAME, filename);
        broadcaster.sendBroadcast(local);
    }

    /**
     * Carries the current status name as the reason, so callers must call setStatus before this;
     * the file name and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent local = new Intent();
        local.setAction(ACTION_BROADCAST_ERROR);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_ACTION_ERROR_STATUS, status.name());
        if (filename != null)
            local.putExtra(EXTRA_ACTION_ALL_FILENAME, filename);
        if (playlistId != null)
            local.putExtra(EXTRA_ALL_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(local);
    }

}
