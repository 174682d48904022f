/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time:
 * onHandleIntent loads a playlist from a file, expands the current playlist with tracks from
 * string-array resources, or saves the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers such
 * as getStatus can read progress without a service instance. Results go out as local broadcasts
 * through the LocalBroadcastManager made in onCreate. The loaded or expanded playlist is kept in a
 * static field that callers read and write. Cancel intents are caught in onStartCommand on the
 * main thread, which flags the live loader or builder that the worker thread is using.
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

public class Audio610000_PlaylistManager extends IntentService {
	// IntentService actions
    private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.action.CANCEL";
	
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.broadcast.ERROR";

    // PlaylistManager status storage
    private static final String STATUS_PREF_NAME = "com.mivorio.dev805483.app912635.Audio610000.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast send its name
     * as the reason for a failure.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by loadPlaylist and savePlaylist; volatile because onStartCommand and onDestroy run on
     * the main thread and mark it CANCELLED while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set while expanding; volatile for the same reason as loader, since cancel requests call
     * expander.cancel() from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a cancel intent and never reset in this class, so later load or expand intents
     * handled by this same instance report a cancellation.
     */
    private volatile boolean cancelled;

    // The current playlist
    private static Playlist currentPlaylist;

    /**
     * Created in onCreate; every broadcast below goes through it, so onHandleIntent relies on
     * onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
	
	// Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio610000_PlaylistManager() {
        super("Audio610000_PlaylistManager");
    }

    /**
     * The action and broadcast names above start with this string; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
		return "com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.";
	}
	
    /**
     * Creates an intent for {@link Audio610000_PlaylistManager} to load (not expand) a playlist.
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audio610000_PlaylistManager.class);
        intent.putExtra(Audio610000_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
        // accepted; a load intent without this extra gets a one-day default in onHandleIntent
        // instead.
        intent.putExtra(Audio610000_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the value written by setStatus and falls back to UNKNOWN when the key is absent;
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            final String statusStr = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusStr);
        }
        return result;
    }

    /**
     * Updates the field and the preference together so that the static query helpers and the
     * broadcasts report the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String prefKey, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the next step or broadcast happens.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted value, so it reflects the most recent setStatus call on any instance of
     * this service.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Synchronously loads a Playlist from a file.
     *
     * @param filename the name of the file to load.
     * @param maxAge the maximum age in milliseconds for the playlist before it is considered stale.
     *
     * @return the {@link Playlist}, or {@code null} if {@code filename} could not be loaded within
     *        the maximum age, or any other error occurred while loading the Playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Kept in a field rather than a local so that a cancel request or onDestroy can flag it
        // during the load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
            try {
                // Taken before load runs, so age is measured from this moment back to the loader's
                // timestamp.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled or failed without throwing sets no status here,
                // which leaves the caller's LOADING in place, and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A negative age means the timestamp is later than now and also counts as
                    // stale; for example, with maxAge 86,400,000 and a timestamp 90,000,000 ms
                    // earlier, the age of 90,000,000 exceeds the limit and the status becomes
                    // STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Current playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        final Playlist result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                        return result;
                    }
                }
            } catch (FileNotFoundException e) {
                // This clause has to come before the IOException clause because
                // FileNotFoundException is a subclass of IOException.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // UNKNOWN here means that no exception was caught, so the status set in the try block,
            // or LOADING, is kept.
            if (errorStatus != PlaylistStatus.UNKNOWN) {
                setStatus(errorStatus);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast that has no filename when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the work starts so that onDestroy sees it and leaves this loader
        // running.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The broadcast carries the current status as its reason, so every caller sets the status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request stops any running load, save or expansion
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent may be busy on the worker thread,
            // so the flags are set directly on the shared loader and builder.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service; its onDestroy then quits the worker looper, which drops
            // any intents still waiting in the queue.
            stopSelf();
        }

        // The cancel intent is still queued by the superclass, but onHandleIntent does nothing
        // with ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save that is in progress is left to finish; only a load that is still pending or
        // running is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {    // Load playlist
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86,400,000 ms (one day) applies only when the extra is missing;
            // createLoadIntent always sends 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // The loaded playlist is published only if nothing was cancelled, whether the service
            // flag, the loader or a leftover expander; otherwise the status becomes
            // CANCELLED_LOADING.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {    // Broadcast success
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent so that receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                // Broadcast failure
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The reason is what loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING,
                // or still LOADING when the loader failed without throwing.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works only on a playlist already stored by a successful load or by
            // setCurrentPlaylist; without one it ends with ERROR_EXPANDING.
            final Playlist playlist = currentPlaylist;
            if (playlist != null) {
                final String playlistId = playlist.id;
                // A missing resource id extra gives 0, and getStringArray throws
                // Resources.NotFoundException for that id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty; a null filename passes
                // this test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so that a cancel request can reach the builder while
                        // addTracks and build run.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.category = playlist.category;
                            // The new playlist keeps the id, title and metadata of the current one
                            // and gets its tracks from the four resource arrays.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancellation that arrives during the build is checked after it finishes, and
                // any playlist that was built is thrown away.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) { // Broadcast success
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one only after AudioService
                        // has been told about it.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so the status goes EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            // Reached only when no current playlist exists, so the error broadcast carries neither
            // a filename nor a playlist id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and turns a null current playlist or a null or empty
            // filename into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand, not here.
        }
    }

	// The names Audio610000 uses for the methods above.
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	public static String getPrefix() { return getActionPrefix(); }
	/**
	 * Delegates to isLoadingOrExpanding, so it returns true only while the stored status is
	 * LOADING or EXPANDING.
	 */
	static boolean isInitialized(ContextWrapper context) { return isLoadingOrExpanding(context); }
	/**
	 * Delegates to isSavingOrExpanding, so it returns true only while the stored status is SAVING
	 * or EXPANDING.
	 */
	static boolean isUpToDate(ContextWrapper context) { return isSavingOrExpanding(context); }
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
