/*
 * Runs playlist load, expand and save requests as a queued background service, handling one intent
 * at a time on the IntentService worker thread and reporting each outcome through local
 * broadcasts. A load reads a stored playlist, or skips it as stale when it is older than a max
 * age. An expand rebuilds the current playlist from four string-array resources, and a save writes
 * a playlist to a named file. The loaded or expanded playlist is kept in a static field that is
 * also reachable through getCurrentPlaylist and setCurrentPlaylist, and both results are passed to
 * AudioService. Each status change is written to shared preferences so static helpers can query
 * progress from any context, while a cancel intent is handled on the main thread in onStartCommand
 * by flagging the loader and builder that the worker thread checks.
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

public class Audio483594_PlaylistManager extends IntentService {
    /**
     * Action and extra names share these prefixes; broadcast names reuse ACTION_PREFIX, which
     * getActionPrefix returns to callers.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio483594.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * 24 * 60 * 60000 ms = 86,400,000 ms, one day; used only when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60000L;

    private static final String FILENAME_EXTRA              = EXTRA_PREFIX + "extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA           = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA          = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA         = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String STATUS_EXTRA                = EXTRA_PREFIX + "extra.STATUS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFS = "com.mivorio.dev805483.app912635.Audio483594.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Set in onCreate; every broadcast goes through it, so results stay within the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * In-memory copy of the status; the persisted copy in SharedPreferences is what the static
     * query methods read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives a single service instance; load and expand replace it, while
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand handlers.
     */
    private volatile boolean cancelled;

    /**
     * Builds a load request with max age 0, which turns off the staleness check in loadPlaylist so
     * any existing file is read.
     */
    static Intent buildLoadIntent(final Context context, final String filename)
    {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio483594_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return loadIntent;
    }

    /**
     * Returns the read playlist, or null when the file is stale, missing or unreadable, or when
     * the loader ends finished or cancelled after prepare; that last case sets no status, leaving
     * it at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // The time is taken before prepare, so the age is measured from when the request
                // began.
                final long now = System.currentTimeMillis();
                storage.prepare(this, filename);
                if (!storage.isFinished() && !storage.isCancelled())
                {
                    final long age = now - storage.lastModified;

                    // A maxAge of 0 skips the check. Example: with maxAge 3,600,000 and a file
                    // modified two hours ago, age is 7,200,000 > maxAge, so the status is STALE; a
                    // negative age, from a timestamp ahead of the clock, is also treated as stale.
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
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
     * Reads the persisted status so any component can query it; returns UNKNOWN when nothing has
     * been saved, and valueOf throws IllegalArgumentException if the stored string is not an enum
     * name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF))
        {
            final String value = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING with an error
     * broadcast, as does an IOException from write; success sets SAVED and broadcasts the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null)
            {
                return;
            }

            try {
                storage.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change is both kept in memory and committed; broadcastError reads the field, so
     * it must be called after this.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the caller's
                // next step.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name so receivers learn the cause; each id extra is added
     * only when non-null.
     */
    private void broadcastError(final String filename, final  String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
        {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio483594_PlaylistManager() {
        super("Audio483594_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers check the persisted status, so they reflect the last run even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels an active load or save unless the status is SAVING, in which case the loader is left
     * untouched; it also cancels an active build or expansion.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving()))
        {
            storage.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (builder != null && (builder.isBuilding() || builder.isExpanding())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // Each action sets its starting status first, so the static query helpers see the work as
        // in progress.
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // A missing extra means the one-day default; buildLoadIntent passes 0 instead.
            final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE);

            Playlist playlist = null;

            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Cancellation takes priority over any playlist already read: even a successful read
            // reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
            if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before broadcasting so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;

                    broadcast.putExtra(FILENAME_EXTRA, filename);
                    broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else
            {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status says why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                // when the loader ended without reading.
                broadcast.putExtra(STATUS_EXTRA, status.name());
                broadcast.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on whatever playlist the last load, expand or setCurrentPlaylist
            // left; with none, it reports ERROR_EXPANDING with no ids.
            final Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
                final String playlistId = playlist.playlistId;
                // Resource ids default to 0, and getStringArray throws Resources.NotFoundException
                // for an id that is not a string array, so callers must supply all four.
                final int entitiesRes = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                final int titlesRes = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                final int descriptionsRes = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesRes = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // An empty filename turns off saving even when the flag is set.
                final boolean save = !("".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    expandedPlaylist = null;
                    return;
                }
                else {
                    if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder keeps the playlist's id and name and copies folder,
                            // subtitle, baseName and description before the entries are added.
                            builder = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.name);
                            if (builder != null) {
                                final String[] entities = resources.getStringArray(entitiesRes);
                                final String[] titles = resources.getStringArray(titlesRes);
                                final String[] descriptions = resources.getStringArray(descriptionsRes);
                                final String[] trackTypes = resources.getStringArray(trackTypesRes);
                                builder.folder = playlist.folder;
                                builder.subtitle = playlist.subtitle;
                                builder.baseName = playlist.baseName;
                                builder.description = playlist.description;
                                expandedPlaylist = builder.withEntries(entities, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Checked after build because a cancel from the main thread can arrive while
                // withEntries or build is running.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before broadcasting, so receivers and the save that may follow
                        // see the expanded list.
                        currentPlaylist = expandedPlaylist;

                        broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving runs on the same worker thread and moves the status from EXPANDED to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves the static currentPlaylist, so it writes whatever the last load or expand
            // produced.
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
        }
        else if (ACTION_CANCEL.equals(action))
        {
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand still running on the worker thread.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                // cancel loading
                if (storage != null)
                {
                    storage.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                // cancel expanding
                if (builder != null)
                {
                    builder.cancel();
                }

                // stopSelf without a start id stops the service even with requests still queued;
                // onDestroy then runs its own cancellation checks.
                stopSelf();
            }
        }

        // The superclass queues every intent for onHandleIntent, cancel intents included, and
        // those need no further work there.
        return super.onStartCommand(intent, flags, startId);
    }
}
