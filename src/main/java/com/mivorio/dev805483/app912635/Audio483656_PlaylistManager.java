/*
 * Runs playlist load, expand and save requests as an IntentService, handling queued intents one at
 * a time on a worker thread, while cancel requests are caught earlier in onStartCommand on the
 * main thread. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static getStatus helpers with any
 * ContextWrapper. Results go out as local broadcasts carrying the status name, file name or
 * playlist id. A successful load or expansion also replaces the static current playlist that save
 * and expand work from, after AudioService has been notified.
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

public class Audio483656_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with getPrefix(); the literal checked in
     * onStartCommand has the same value as ACTION_CANCEL.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only the PREF_STATUS key is stored under this name here, written by saveStatus as an enum
     * constant name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483656.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_RESOURCE_IDS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLE_RESOURCE_IDS =
        "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTION_RESOURCE_IDS =
        "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_IDS =
        "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent;
     * volatile makes the write visible across the two threads, as it does for the loader, expander
     * and status fields read by onStartCommand and onDestroy.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist;
     * ACTION_EXPAND and ACTION_SAVE both start from it.
     */
    private static Playlist currentPlaylist;

	public Audio483656_PlaylistManager() {
		super("Audio483656_PlaylistManager");
	}

    public static String getPrefix() {
        return "com.mivorio.dev805483.app912635.Audio483656.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike a missing extra, which
     * onHandleIntent reads as one day.
     */
    static Intent createLoadIntent(final Context context, String playlistLocation) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio483656_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistLocation);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. The stored text is turned back with valueOf,
     * which throws IllegalArgumentException for anything that is not a constant name; saveStatus
     * writes only name() values.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each of these helpers reads the persisted status on every call instead of the status field,
     * so it works without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // Local broadcasts sent through this instance reach only receivers registered in the same
        // process.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A loader is flagged cancelled only when no save is in progress, so destroying the
        // service does not mark a write as cancelled, while an existing expander that is running
        // or pending is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
            && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        final boolean isExpanding =
            (expander != null) && (expander.isRunning() || expander.isPending());
        if (isExpanding) {
            expander.cancel();
        }
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(final Intent intent) {
        Playlist playlist = null;
        if (intent != null) {

            final String action = intent.getAction();
            // ACTION_LOAD fails at once with ERROR_LOADING for a null or empty file name;
            // otherwise loadPlaylist sets the status and may return null.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms;
                // createLoadIntent sends 0 to skip the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading finishes, so a playlist read before
                    // the cancel arrived is dropped: it is neither broadcast nor stored as
                    // current, and the status becomes CANCELLED_LOADING.
                    if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status set by loadPlaylist tells receivers why there is no playlist.
                        // After a failed open it is ERROR_LOADING.
                        if (null == playlist) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(bcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the shared playlist here lets a later ACTION_EXPAND or
                                // ACTION_SAVE work on what was just loaded.
                                currentPlaylist = playlist;
                                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcaster.sendBroadcast(bcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // ACTION_EXPAND builds a new playlist from the current one plus tracks named by
                // four string-array resource ids; with no current playlist it ends in
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.playlistId;
                    // Each id defaults to 0, which is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it, so callers have to
                    // send all four extras.
                    int filesResId = intent.getIntExtra(EXTRA_RESOURCE_IDS, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLE_RESOURCE_IDS, 0);
                    int descriptionsResId =  intent.getIntExtra(EXTRA_DESCRIPTION_RESOURCE_IDS, 0);
                    int typesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_IDS, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, since only the empty string is excluded;
                    // savePlaylist then ends with ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This early return skips the shared handling below but still reports
                    // CANCELLED_EXPANDING with the original playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(/*filename*/null, originalPlaylist.playlistId);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                expander =
                                    new Playlist.PlaylistExpander(originalPlaylist.playlistId,
                                        originalPlaylist.playlistName);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                    final String[] types =
                                        res.getStringArray(typesResId);
                                    // The expander is seeded with the current playlist's track
                                    // lists before addTracks receives the four resource arrays,
                                    // and build() yields the new playlist.
                                    expander.fileNames = originalPlaylist.fileNames;
                                    expander.descriptions = originalPlaylist.descriptions;
                                    expander.titles = originalPlaylist.titles;
                                    expander.trackTypes = originalPlaylist.trackTypes;
                                    playlist = expander.addTracks(files,
                                        titles,
                                        descriptions,
                                        types).build();
                                }
                            }
                        }
                    }
                    // An expander cancelled from the main thread while building still leads here,
                    // so the result is discarded and CANCELLED_EXPANDING reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(/*filename*/null, originalPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist, before
                            // currentPlaylist is replaced below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcaster.sendBroadcast(bcastIntent);
                            }
                                // Saving happens only after the expanded playlist has become
                                // current and been broadcast; savePlaylist then moves the status
                                // through SAVING to SAVED or ERROR_SAVING.
                                if (savePlaylist) {
                                    savePlaylist(playlist, filename);
                                }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(/*filename*/null, originalPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/*filename*/null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // ACTION_SAVE writes whichever playlist is current when the intent is handled;
                // with none it reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
	}

    /**
     * Opening the loader first gives its lastModified time, which decides freshness before any
     * read. With a one-day limit and a file modified two days ago, ageMills is 172,800,000, above
     * 86,400,000, so the status is STALE and null is returned. A negative age, from a modification
     * time later than now, is also STALE.
     */
    private Playlist loadPlaylist(final String playlistLocation, final long maxAgeMills) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the age is measured from when the request began rather
                // than after opening.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.open(this, playlistLocation);
                // If the loader was only cancelled, the status stays LOADING here and the caller
                // turns it into CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Nothing to return
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long lastModifiedMills = playlistLoader.lastModified;
                    final long ageMills = currentTimeMillis - lastModifiedMills;
                    if (maxAgeMills > 0L &&
                        (ageMills < 0L || ageMills > maxAgeMills)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist inside this method, before
                        // onHandleIntent checks for cancellation or sends any broadcast.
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
     * A missing playlist, a null or empty location and a failed write all fall to ERROR_SAVING and
     * an error broadcast; a successful write returns early after SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String playlistLocation) {
        if (playlist == null ||
            playlistLocation == null ||
            "".equals(playlistLocation)) {
            // Falls through to the error below
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in the shared field, and because the status is SAVING, onDestroy
            // leaves it uncancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, playlistLocation);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistLocation);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistLocation, null);
    }

    /**
     * Keeps the field and the stored preference in step: the field feeds broadcast extras and
     * onDestroy, the preference feeds the static getters.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bcastIntent);
    }

    /**
     * The status extra comes from the field, so callers set the status first, as each caller here
     * does; a null file name or playlist id is simply left out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bcastIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the next step of
                // onHandleIntent runs.
                editor.commit();
            }
        }
    }

	@Override
	public int onStartCommand(final Intent intent,
        final int flags,
        final int startId) {
		// This runs on the main thread as the intent arrives, not behind a long load or expand in
		// the IntentService queue, so the flag and loader state change while that work is still in
		// progress.
		if ((intent != null) && "com.mivorio.dev805483.app912635.Audio483656.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
 			this.cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which again cancels a running or pending expander and,
            // unless saving, the loader.
            stopSelf();
		}
		// The cancel intent is still passed to the superclass and queued, and onHandleIntent
		// ignores it when its turn comes.
		return super.onStartCommand(intent, flags, startId);
	}
}
