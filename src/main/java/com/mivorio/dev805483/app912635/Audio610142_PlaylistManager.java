/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus in the status field
 * and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can
 * read progress from any ContextWrapper. Results go out through LocalBroadcastManager. Successful
 * loads and expansions also replace the static currentPlaylist, which later EXPAND and SAVE
 * requests read. A CANCEL action is acted on in onStartCommand, which runs on the main thread, so
 * it can flag the loader or builder while a queued job is still running.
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

public class Audio610142_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by static callers. It is set after a successful load or
     * expansion, or through setCurrentPlaylist, and is the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, which is why it
     * is volatile. Nothing in this class resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Held as fields, not locals, so that onStartCommand and onDestroy can reach the job in
     * progress and cancel it from another thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audio610142_PlaylistManager() {
        super("Audio610142_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request. The max age of 0 turns off the staleness check in loadPlaylist,
     * because any maxAge <= 0 accepts a playlist of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610142.PlaylistManager.action.LOAD", null, context, Audio610142_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only on the FRESH path. Every other outcome returns null and leaves the
     * reason in status, which onHandleIntent then sends in its not-loaded broadcast.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The current time is taken before load runs, so time spent loading is not counted
                // in the age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isFinished() && !this.loader.isFailed()) {
                    // Age measured from the loader's startTime. For example, with maxAge = 86400000 an
                    // age of 90000000 ms gives STALE, and a negative age is rejected unless maxAge <=
                    // 0.
                    long age = currentTimeMillis - this.loader.startTime;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        Playlist read = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before this method returns, so it sees the playlist
                        // before the PLAYLIST_LOADED broadcast is sent.
                        AudioService.onPlaylistLoaded(read);
                        return read;
                    }
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the status that the running service last committed, so it works from any component
     * that shares these preferences. A stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev805483.app912635.Audio610142.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return "com.mivorio.dev805483.app912635.Audio610142.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty fileName, skips the save and goes straight to
     * ERROR_SAVING with an error broadcast. An IOException during save reaches that same ending.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later CANCEL or onDestroy sees the saving loader and
            // not the one from an earlier load.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the field, which is used for broadcasts, and the persisted copy, which readStatus
     * uses, in step. Callers set a status before sending a broadcast that reports it.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        putStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev805483.app912635.Audio610142.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev805483.app912635.Audio610142.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the status is on disk before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name with each error. fileName and playlistId are added only when
     * non-null, so receivers must allow either one to be missing.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev805483.app912635.Audio610142.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // onCreate sets this, and every broadcast method uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // A loader that is saving is left to finish, so a save is not cut short when the service
        // is torn down. Loads and running expansions are cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio610142.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                // A LOAD intent without this extra gets a 24-hour limit (86400000 ms). Intents
                // from createLoadIntent pass 0, which means no limit.
                long maxAge = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loaded = loadPlaylist(fileName, maxAge);
                // Cancellation comes first, even if a playlist was returned. A load that finished
                // before CANCEL arrived is still reported as CANCELLED_LOADING.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loaded != null) {
                    if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev805483.app912635.Audio610142.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist already get the new one.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Covers NOT_FOUND, ERROR_LOADING and STALE, and also the case where
                    // loadPlaylist returned null without changing the status, which leaves
                    // LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev805483.app912635.Audio610142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.mivorio.dev805483.app912635.Audio610142.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever currentPlaylist holds now, so it only makes sense
                // after a load or setCurrentPlaylist.
                Playlist original = currentPlaylist;
                Playlist playlist = null;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = original.id;
                // Each id must name a string-array resource. The default of 0 names none, and
                // getStringArray then throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                // A null fileName still passes this test. The null is then caught in savePlaylist,
                // which ends in ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // Only a CANCEL that came before this point is caught here. A later one is seen
                // through the expander's cancelled state below.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if (original != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistBuilder(original.id, original.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);
                            // The builder starts from the original playlist's id, title and item
                            // arrays before setItems is given the resource arrays.
                            this.expander.files = original.files;
                            this.expander.titles = original.titles;
                            this.expander.descriptions = original.descriptions;
                            this.expander.types = original.types;
                            playlist = this.expander.setItems(files, titles, descriptions, types).build();
                        }
                    }
                }
                // If the builder was cancelled, the result is dropped even when build returned a
                // playlist.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.notifyPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev805483.app912635.Audio610142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs only after the expanded playlist has become
                        // currentPlaylist and been broadcast. savePlaylist sets its own SAVING to
                        // SAVED or ERROR_SAVING status.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                            return;
                        }
                        return;
                    }
                    // Reached when getResources returned null or build gave no playlist.
                    // playlistId is the original's id, taken before any change.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if ("com.mivorio.dev805483.app912635.Audio610142.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and checks the playlist and file name itself. A
                // null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev805483.app912635.Audio610142.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL
        // reach a job that is already running in onHandleIntent.
        if (intent != null && "com.mivorio.dev805483.app912635.Audio610142.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the service to stop, and onDestroy then repeats the cancellation for
            // any loader or builder still running or pending.
            stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
