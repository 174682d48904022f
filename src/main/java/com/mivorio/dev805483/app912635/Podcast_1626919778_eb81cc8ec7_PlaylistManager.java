/*
 * Runs playlist work in the background and reports each outcome through local broadcasts. Work
 * arrives as intents. LOAD reads a file through PlaylistLoader and checks how old it is. EXPAND
 * rebuilds the current playlist through PlaylistBuilder, using tracks from four string-array
 * resources. SAVE writes the current playlist to a file. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, so the static helpers can report progress without
 * a running service. The playlist that was loaded or expanded lives in a static field shared with
 * callers. CANCEL is caught in onStartCommand on the main thread, so it can flag a task that
 * onHandleIntent is still running on the worker thread.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev805483.app912635.Playlist.PlaylistBuilder;
import com.mivorio.dev805483.app912635.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1626919778_eb81cc8ec7_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix. getActionPrefix returns it with a trailing dot, so
     * receivers can match on it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7.PlaylistManager";

    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

    /**
     * Name of the preferences file that holds the status. Because the status is stored there, it
     * outlives this service instance and the static helpers can read it from any ContextWrapper.
     */
    private static final String PREFS_KEY = "com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each service instance. An IntentService stops once its queue
     * is empty.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistBuilder expandTask;
    private volatile PlaylistLoader fileTask;
    /**
     * Only CANCEL sets this flag. Nothing shown here clears it, so it stays true for the rest of
     * this instance.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only
     * applies when maxAgeMillis is greater than 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1626919778_eb81cc8ec7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns UNKNOWN when there are no preferences or no stored key. Otherwise it maps the enum
     * name written by saveStatus back to its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy both here and in isSavingOrExpanding, because an expand can end in
     * a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Called after a successful load or expand, before the matching broadcast is sent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    public Podcast_1626919778_eb81cc8ec7_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Podcast_1626919778_eb81cc8ec7_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast helper can rely on
        // broadcaster being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind queued work. The intent is still passed to super, so it also
        // reaches onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    // onHandleIntent checks the loader's isCancelled() after loading finishes.
                    fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING, a save that is still running is left alone. In every other
        // case, a loader that is still loading or saving is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (fileTask != null)) {
            if ((fileTask.isLoading()) || (fileTask.isSaving())) {
                fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expandTask != null) && ((expandTask.isPending()) || (expandTask.isRunning()))) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default of 86400000 ms is 24 hours.
                // createLoadIntent always sets 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load. Any one of the three flags gives
                    // CANCELLED_LOADING, and any playlist that was produced is dropped.
                    if ((cancelled) || ((fileTask != null) && (fileTask.isCancelled())) || ((expandTask != null) && (expandTask.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist leaves the status that loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING. The NOT_LOADED broadcast carries that status
                        // name so receivers can tell why.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers that
                                // call getCurrentPlaylist get the new one.
                                setCurrentPlaylist(playlist);
                                result.putExtra(EXTRA_FILENAME, filename);
                                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(result);
                            }
                        } else {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(result);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied to a local, so the whole expansion works on one
                // snapshot even if the field changes.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expanded = null;
                    final String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // Each missing resource ID defaults to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is set and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }
                    // A cancel that arrives before this point stops the work before any builder is
                    // made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is assigned to the field so that onStartCommand and
                                // onDestroy can cancel it. It starts with the old playlist's id,
                                // title and metadata, and addTracks receives the arrays in the
                                // order files, titles, descriptions, track types.
                                expandTask = new PlaylistBuilder(playlist.id, playlist.title);
                                if (expandTask != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expandTask.description = playlist.description;
                                    expandTask.author = playlist.author;
                                    expandTask.imageUrl = playlist.imageUrl;
                                    expandTask.link = playlist.link;
                                    expanded = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled builder wins over any result it produced.
                    if ((expandTask != null) && (expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the current
                        // playlist is replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(result);
                        }
                        // Save expanded playlist
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
                            // stored EXPANDED status is overwritten.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current. A null playlist or an empty filename ends in
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Stores the new loader in fileTask so a cancel can reach it. ts is taken before loading. For
     * example, with maxAgeMillis 86400000 and a file timestamp 90000000 ms before ts, age 90000000
     * is larger than the maximum, so the status becomes STALE and null is returned. A timestamp
     * later than ts gives a negative age, which is also STALE. A maxAgeMillis of 0 or less skips
     * the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        fileTask = new PlaylistLoader();
        if (fileTask != null) {
            try {
                long ts = System.currentTimeMillis();
                fileTask.load(this, filename);
                if ((fileTask.isCancelled()) || (fileTask.hasFailed())) {
                    // A cancelled or failed load returns null and keeps the status LOADING. The
                    // caller then checks for cancellation.
                    result = null;
                } else {
                    long age = ts - fileTask.timestamp;
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The status is set to FRESH and AudioService is told before the playlist
                        // is returned.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfE) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    /**
     * Success returns early. Every other path falls through to ERROR_SAVING with an error
     * broadcast: a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileTask exposes this save to onDestroy, which leaves it alone while the
            // status is SAVING.
            fileTask = new PlaylistLoader(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);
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
     * The field feeds the broadcast extras, and the preference feeds the static status helpers.
     * Both are updated together so they agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String field, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(field, status.name());
                // commit writes synchronously, so the status is on disk by the time setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * The status name is always included. The filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }
	/**
	 * Carries only the filename, which savePlaylist has already checked is not null or empty.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent error = new Intent();
		error.setAction(BROADCAST_PLAYLIST_SAVED);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(error);
	}
}
