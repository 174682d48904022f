/*
 * Runs playlist jobs on an IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist from four resource string arrays and can then save it,
 * and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in private
 * SharedPreferences, which the static readStatus helpers let other components query, and each
 * outcome goes out as a LocalBroadcastManager broadcast. A loaded or expanded playlist is kept in
 * a static field that EXPAND and SAVE read, so a load must happen first. CANCEL is handled in
 * onStartCommand on the main thread by flagging the running loader or builder.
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

public class Audio609973_PlaylistManager extends IntentService {
    /**
     * Set by CANCEL on the main thread and read on the worker thread, so it is volatile for
     * cross-thread visibility.
     */
    private volatile boolean cancelled;
    /**
     * Holds the builder of the running or most recent EXPAND, so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds the loader of the running or most recent LOAD or save, so cancellation can reach it by
     * setting its state.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance; it is replaced after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the last value written by setStatus; error broadcasts copy it into EXTRA_STATUS, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private final static String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.action.EXPAND";
    private final static String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.action.CANCEL";
    private final static String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.action.SAVE";
    /**
     * Common prefix of every ACTION_ and BROADCAST_ string here, handed out by getActionPrefix.
     */
    private final static String PLAYLIST_STATUS = "com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.";

    private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.broadcast.ERROR";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries a PlaylistStatus name(), so receivers can turn it back with PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";

    private final static String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * This preferences file holds the single key PREFS_STATUS, whose value is an enum name.
     */
    private final static String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio609973.PlaylistManager";
    private final static String PREFS_STATUS = "STATUS";

    public Audio609973_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio609973_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 makes loadPlaylist accept
     * the file however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistId) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio609973_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistId);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a built playlist only when the load finished, was not cancelled or failed, and
     * passed the age check; otherwise it returns null. STALE, NOT_FOUND or ERROR_LOADING records
     * why, and a cancelled or failed load leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String playlistId, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field before loading so a CANCEL arriving mid-load can mark it cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the start of the request, not from when reading ends.
                long startTime = System.currentTimeMillis();
                loader.load(this, playlistId);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = startTime - loader.lastModified;
                    // Example: with maxAgeMillis 86,400,000 and a file modified 3,600,000 ms
                    // before startTime, age is 3,600,000 and the playlist is built. A negative
                    // age, with the file newer than startTime, is rejected unless maxAgeMillis is
                    // 0 or less.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        result = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent broadcasts it
                        // or makes it current.
                        AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    /**
     * Reads the persisted status, so callers need no binding to the service; it gives UNKNOWN when
     * the key was never written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Lets receivers match any of this service's action or broadcast strings by this single
     * prefix.
     */
    public static String getActionPrefix() {
        return PLAYLIST_STATUS;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING plus an
     * error broadcast, the same as an IOException does.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist in a fresh loader held in the shared field, so the cancel paths
            // see the save in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    // SAVED is committed before the broadcast, so a receiver that calls readStatus
                    // sees the final status.
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries the filename, which may be null, and no playlist id.
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, keeping the field and the persisted value in step for
     * readStatus callers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously, which is acceptable on the worker thread and puts
                // the value on disk before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field at send time, so callers set the error status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the helpers beside it, this reads the persisted status rather than the field, so it
     * answers for whichever instance wrote last.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before onHandleIntent sends any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // don't cancel loading/saving if we're in the middle of saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    // The loader is cancelled by writing its state directly, the same way
                    // onStartCommand does it.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isExpanding()) {
                expander.cancel();
            }
        }
        // Called last, because IntentService's own onDestroy stops the worker thread.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86,400,000 ms, that is 24 hours;
                // createLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && ("".equals(filename) == false)) {
                    Playlist playlistToSave = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, through the service flag,
                    // the loader's state or a builder left from an earlier EXPAND in this
                    // instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlistToSave != null) {
                        if (playlistToSave != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlistToSave);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached when loading gave null without cancellation; EXTRA_STATUS then
                        // holds STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a failed read.
                        Intent failedIntent = new Intent();
                        failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failedIntent.putExtra(EXTRA_STATUS, status.name());
                        failedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(failedIntent);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a current playlist from an earlier load or expand; without one it
                // ends in ERROR_EXPANDING with no id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    Playlist playlistToSave = null;
                    // Resource ids default to 0 when the extra is absent; all four arrays go to
                    // expand.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not the empty
                    // string. A null filename passes this test, and savePlaylist then ends in
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    // A cancel that arrived before this point returns at once, without touching
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the old id and directory, and the old title,
                            // image, description and track type are copied over before expanding.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.directory);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.title = oldPlaylist.title;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.description = oldPlaylist.description;
                                expander.trackType = oldPlaylist.trackType;
                                // Expansion runs synchronously here, so only a cancel from the
                                // main thread can interrupt it, through expander.cancel().
                                playlistToSave = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a built result, so a playlist finished after a cancel
                    // is not made current.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistToSave != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order is: AudioService is told, the static playlist is replaced,
                        // EXPANDED is broadcast, then the optional save moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(playlistToSave);
                        if (playlistToSave != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlistToSave);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlistToSave, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null current playlist or filename gives
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so CANCEL reaches a
            // running job at once instead of waiting behind it. The CANCEL intent is still queued
            // by super.onStartCommand, and onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any loader or
                // builder still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
