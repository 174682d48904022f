/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each stage is recorded as a PlaylistStatus name in private shared preferences, and outcomes are
 * reported through LocalBroadcastManager broadcasts. A cancel intent is handled at once in
 * onStartCommand on the main thread: it sets a flag and cancels the active loader or builder. The
 * other actions are handled in order in onHandleIntent. The loaded or expanded playlist is kept in
 * a static field, so expand and save act on whatever the last successful load or expand left
 * there.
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
 * An {@link IntentService} subclass for managing audio playlists in a
 * background thread. Loading, expanding and saving playlists are started
 * with intents. The status of a previously initiated action can be queried
 * by calling {@link #readStatus}.
 */
public class Audio609969_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Only ever set to true, by a cancel intent, so later load and expand requests handled by this
     * instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. Error and not-loaded broadcasts send its name as
     * EXTRA_STATUS, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.action.SAVE";

    /**
     * Every broadcast action below is this prefix plus a suffix, for example the prefix followed
     * by "ERROR" for ACTION_ERROR.
     */
    public static final String ACTION_BASE_LOADED = "com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_BASE_LOADED
	    + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE_LOADED
	    + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE_LOADED
	    + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_BASE_LOADED
	    + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_BASE_LOADED + "ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME_POSTFIX = "PlaylistManager";

    /**
     * Returns the preferences name used by readStatus and saveStatus with a trailing dot added.
     */
    public static String getPreferencesPrefix() {
	return "com.mivorio.dev805483.app912635.Audio609969."
		+ PREFS_NAME_POSTFIX + ".";
    }

    /**
     * Static, so it outlives a destroyed service instance. Only a successful load or expand
     * replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an IntentService. Invoked by the Android system first when the
     * service is first created.
     */
    public Audio609969_PlaylistManager() {
	super("Audio609969_PlaylistManager");
    }

    /**
     * Creates an intent that loads a playlist file regardless of its age.
     * 
     * @param context
     * @param filename
     * @return the intent that starts the loading.
     */
    static Intent createLoadIntent(Context context, String filename) {
	Intent i = new Intent(ACTION_LOAD, null, context,
		Audio609969_PlaylistManager.class);
	i.putExtra(Audio609969_PlaylistManager.EXTRA_FILENAME, filename);
	// A max age of 0 makes loadPlaylist skip the freshness test. If the extra were left out,
	// onHandleIntent would apply its one-day default instead.
	i.putExtra(Audio609969_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
		(long) 0);
	return i;
    }

    /**
     * @param filename
     *            name of the playlist file to load
     * @param maxAge
     *            the number of milliseconds old that the playlist file is
     *            allowed to be. If the file is more than this number of
     *            milliseconds old, the playlist will not be returned.
     *            If set to 0, any time allowance will be ignored.
     * @return the loaded playlist or null if the playlist could not be
     *         loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

	Playlist result = null;
	// Stored in the field rather than a local so a cancel intent on the main thread can mark it
	// cancelled while open or readPlaylist runs.
	playlistFile = new Playlist.PlaylistLoader();

	if (playlistFile != null) {
	    try {
		// The time is taken before opening, so the age is measured against the moment the load
		// began.
		long now = System.currentTimeMillis();

		playlistFile.open(this, filename);
		// If open was cancelled or failed, no status is set here. The LOADING status from
		// onHandleIntent remains, and null is returned.
		if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

		    // Only read a playlist if it is fresh
		    long age = now - playlistFile.timestamp;
		    // Example: with maxAge 86,400,000 (one day) and a timestamp two hours old, age is
		    // 7,200,000, so the file is read. A timestamp in the future gives a negative age,
		    // which counts as stale unless maxAge is 0 or less.
		    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

			result = playlistFile.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService receives the playlist before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(result);
		    } else {
			// Ignore old playlists
			setStatus(PlaylistStatus.STALE);
		    }
		}
	    } catch (FileNotFoundException e) {
		// FileNotFoundException is a subclass of IOException, so it must be caught first to give
		// NOT_FOUND rather than ERROR_LOADING.
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return result;
    }

    /**
     * Returns the {@link PlaylistStatus} that was set during the most
     * recent call to this class.
     * 
     * @param contextWrapper
     *            a valid context
     * @return the status or {@link PlaylistStatus#UNKNOWN}. if shared
     *         preferences can't be accessed.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = contextWrapper.getSharedPreferences(
		"com.mivorio.dev805483.app912635.Audio609969." + PREFS_NAME_POSTFIX,
		Context.MODE_PRIVATE);
	// The key is only written by saveStatus. valueOf throws IllegalArgumentException if the stored
	// string is not a PlaylistStatus constant name.
	if (prefs != null && prefs.contains("STATUS")) {
	    result = PlaylistStatus.valueOf(prefs.getString(
		    "STATUS", PlaylistStatus.UNKNOWN.name()));
	}
	return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
	// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING, and the
	// loader field is left as it was.
	if (playlist == null || filename == null || "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	} else {
	    setStatus(PlaylistStatus.SAVING);
	    // This replaces the loader field. Because status is SAVING, onDestroy will not mark this
	    // loader cancelled.
	    playlistFile = new Playlist.PlaylistLoader(playlist);
	    if (playlistFile != null) {
		try {
		    playlistFile.save(this, filename);
		    setStatus(PlaylistStatus.SAVED);
		    broadcastPlaylistSaved(filename);
		} catch (IOException e) {
		    e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		}
	    }
	}
    }

    private void setStatus(PlaylistStatus status) {
	this.status = status;
	// Each transition is both kept in memory and persisted, so readStatus and the is... helpers
	// see it from other components.
	saveStatus("STATUS", status);
    }

    private void saveStatus(String id, PlaylistStatus value) {

	SharedPreferences prefs = getSharedPreferences(
		"com.mivorio.dev805483.app912635.Audio609969." + PREFS_NAME_POSTFIX,
		Context.MODE_PRIVATE);
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString(id, value.name());
		// commit writes synchronously, so the new status is stored by the time setStatus returns.
		editor.commit();
	    }
	}
    }

    private void broadcastPlaylistSaved(String filename) {
	Intent i = new Intent();
	i.setAction(ACTION_PLAYLIST_SAVED);
	i.addCategory(Intent.CATEGORY_DEFAULT);
	i.putExtra(EXTRA_FILENAME, filename);
	// broadcastManager is assigned in onCreate, so every broadcast method relies on onCreate
	// having run first.
	broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
	Intent i = new Intent();
	i.setAction(ACTION_ERROR);
	i.addCategory(Intent.CATEGORY_DEFAULT);
	// Callers set the failure status before calling this, so EXTRA_STATUS carries the reason, for
	// example CANCELLED_EXPANDING.
	i.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) {
	    i.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
	    i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
	PlaylistStatus status = readStatus(contextWrapper);
	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	PlaylistStatus status = readStatus(contextWrapper);
	return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	PlaylistStatus status = readStatus(contextWrapper);
	return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
	super.onCreate();
	// Broadcasts go through LocalBroadcastManager, so only receivers registered with it in this
	// app process get them.
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
	// The playlist file is not cancelled while a playlist is being saved.
	if (status != PlaylistStatus.SAVING && playlistFile != null
		&& (playlistFile.isStarted() || playlistFile.isRunning())) {
	    // The loader is cancelled by writing its state field directly, while the builder is
	    // cancelled through cancel().
	    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	}
	if (expander != null && (expander.isStarted() || expander.isRunning())) {
	    expander.cancel();
	}
	super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When all requests have been
     * handled, the service stops itself.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// When the extra is absent, the maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one
		// day.
		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
			1000 * 60 * 60 * 24);
		if (filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		} else {
		    Playlist p = loadPlaylist(filename, maxAge);
		    // Cancellation is checked after the load returns. It can come from the flag, the
		    // loader's state, or a builder left over from an earlier expand.
		    if (cancelled
			    || (playlistFile != null && playlistFile
				    .isCancelled())
			    || (expander != null && expander
				    .isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		    } else if (p == null) {
			Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_NOT_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Here status is FRESH, STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if open
			// failed or was cancelled without throwing.
			i.putExtra(EXTRA_STATUS, status.name());
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
		    } else if (p != null) {
			Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist changes only after a successful, uncancelled load.
			currentPlaylist = p;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(i);
		    }
		}
	    } else if (ACTION_EXPAND.equals(action)) {
		// EXPANDING is set before checking for a current playlist. Without one, it becomes
		// ERROR_EXPANDING in the final else.
		setStatus(PlaylistStatus.EXPANDING);
		Playlist p = getCurrentPlaylist();
		if (p != null) {
		    String id = p.id;
		    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
			    0);
		    int titlesResId = intent.getIntExtra(
			    EXTRA_TITLES_RES_ID, 0);
		    int descriptionsResId = intent.getIntExtra(
			    EXTRA_DESCRIPTIONS_RES_ID, 0);
		    int trackTypesResId = intent.getIntExtra(
			    EXTRA_TRACK_TYPES_RES_ID, 0);
		    String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // A null filename passes this test. If saving is requested, savePlaylist then reports
		    // ERROR_SAVING for the null name.
		    boolean saveAfterExpanding = !"".equals(filename)
			    && intent.getBooleanExtra(
				    EXTRA_SAVE_AFTER_EXPANDING, false);
		    Playlist expandedPlaylist = null;

		    // A cancel that arrived before expansion starts returns early without building
		    // anything.
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, p.id);
			return;
		    } else if (p != null) {
			Resources r = getResources();
			if (r != null) {
			    // The builder starts from the current playlist's id, title and metadata, then adds
			    // tracks from four string-array resources read in parallel.
			    expander = new Playlist.PlaylistBuilder(
				    p.id, p.title);
			    if (expander != null) {
				String[] filenames = r
					.getStringArray(filesResId);
				String[] titles = r
					.getStringArray(titlesResId);
				String[] descriptions = r
					.getStringArray(descriptionsResId);
				String[] trackTypes = r
					.getStringArray(trackTypesResId);

				expander.description = p.description;
				expander.imageUrl = p.imageUrl;
				expander.author = p.author;
				expander.link = p.link;

				expandedPlaylist = expander.addTracks(filenames,
					titles, descriptions, trackTypes)
					.build();
			    }
			}
		    }

		    // Check to see if expander has been externally cancelled
		    if ((expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, id);
		    } else if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// Receives the expanded playlist.
			AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null) {
			    Intent i = new Intent();
			    i.setAction(ACTION_PLAYLIST_EXPANDED);
			    i.addCategory(Intent.CATEGORY_DEFAULT);
			    currentPlaylist = expandedPlaylist;
			    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    broadcastManager.sendBroadcast(i);
			}
			// With saving on, status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and
			// each step has its own broadcast.
			if (saveAfterExpanding) {
			    savePlaylist(expandedPlaylist, filename);
			}
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, id);
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    } else if (ACTION_SAVE.equals(action)) {
		setStatus(PlaylistStatus.SAVING);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Saves whatever the static current playlist holds. If no load or expand has succeeded, it
		// is null and ERROR_SAVING results.
		savePlaylist(currentPlaylist, filename);
	    } else if (ACTION_CANCEL.equals(action)) {
		// Handled in onStartCommand
	    }
	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// This runs on the main thread before the intent is queued, so a cancel takes effect while the
	// worker is still busy with an earlier request.
	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_CANCEL.equals(action)) {
		cancelled = true;
		if (playlistFile != null) {
		    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
		    expander.cancel();
		}
		// stopSelf asks the service to stop, which leads to onDestroy cancelling any loader or
		// builder still started or running.
		stopSelf();
	    }
	}
	// The superclass queues every intent, including cancel, for onHandleIntent, where cancel does
	// nothing further.
	return super.onStartCommand(intent, flags, startId);
    }

}
