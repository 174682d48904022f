/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling one
 * queued request at a time and reporting each outcome through in-process broadcasts. Each status
 * change is kept in a volatile field and also written to private shared preferences, so the static
 * helpers readStatus, isLoading, isExpanding and isSaving can query it from other components. The
 * loaded or expanded playlist lives in a static field that expand and save read from, so a
 * successful load or setCurrentPlaylist must come before them. Cancellation arrives through
 * onStartCommand, which sets a flag and cancels the active loader or builder.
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

public class Audio609955_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL_PROCESSING = "com.mivorio.dev805483.app912635.Audio609955.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev805483.app912635.Audio609955.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev805483.app912635.Audio609955.PlaylistManager.action.LOAD";
    public static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev805483.app912635.Audio609955.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio609955.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio609955.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio609955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio609955.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev805483.app912635.Audio609955.PlaylistManager.action.SAVE";
    /**
     * 86,400,000 ms is 24 hours, the max age used when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_CACHE_TIME_MILLISECS = 86400000;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREF_CONFIG = "com.mivorio.dev805483.app912635.Audio609955.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance for as long as the process lives; it is
     * written by broadcastPlaylistLoaded, the expand path and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
     * reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy can cancel a build or
     * load that is in progress.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * setStatus keeps this field and the persisted copy in step; broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Intent buildLoadIntent(Context context, String filename) {
        // An explicit intent, addressed to this class, that carries the load action.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio609955_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check when loading.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The returned string is the start of every ACTION_ constant; the EXTRA_ keys lack the
     * Audio609955 segment and PREF_CONFIG lacks the trailing dot, so neither begins with it.
     */
    public static String getPrefix() {
        return "com.mivorio.dev805483.app912635.Audio609955.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent; otherwise it parses the stored
     * enum name, which saveStatus always writes with name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences iPrefs = context.getSharedPreferences(PREF_CONFIG, MODE_PRIVATE);
        if (iPrefs != null && iPrefs.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(iPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks report true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    public Audio609955_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio609955_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so broadcasts stay inside the app process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when it is active or pending and the status is not SAVING,
        // so a write that is running is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistFile == null || (!this.playlistFile.isActive() && !this.playlistFile.isPending()))) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.expander == null || (!this.expander.isActive() && !this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the 24-hour default applies; buildLoadIntent passes 0 to turn
                // the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_CACHE_TIME_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns and takes precedence over
                    // its result: even a playlist that was read is dropped, and CANCELLED_LOADING
                    // replaces the status that loading set.
                    if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status loadPlaylist left behind, for example STALE or NOT_FOUND,
                        // goes out in EXTRA_STATUS as the reason.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = currentPlaylist;
                if (original != null) {
                    String playlistId = original.id;
                    // All four resource ids are required: a missing one stays 0, and
                    // getStringArray cannot resolve id 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding;
                    // Example: with the flag true and filename null, "".equals(null) is false, so
                    // saving is enabled; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    if ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    // This check happens before any resources are read, so a cancel that arrives
                    // before the build starts skips the build entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, original.id);
                        playlist = null;
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before the build so that a cancel
                            // can reach it while addTracks runs.
                            this.expander = new Playlist.PlaylistBuilder(original.id, original.title);
                            if (this.expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.expander;
                                // Only the tracks come from the resource arrays; the description,
                                // item source, metadata and shuffle flag are copied from the
                                // playlist being expanded.
                                builder.description = original.description;
                                builder.itemSource = original.itemSource;
                                builder.metadata = original.metadata;
                                builder.shuffled = original.shuffled;
                                playlist = builder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancel during the build wins even when build returned a playlist, and the
                    // result is then discarded as CANCELLED_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Called with the expanded playlist, before currentPlaylist is
                            // switched to it.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the expanded
                                // playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcaster.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                // savePlaylist sets its own SAVING and then SAVED or ERROR_SAVING,
                                // so EXPANDED does not remain the final status.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report, so
                    // the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null or empty name, or no current playlist, fails before savePlaylist is
                // called; savePlaylist repeats the same checks.
                if (playlist == null || filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, (String) null);
                } else {
                    savePlaylist(playlist, filename);
                }
            } else {
                // Cancellation is handled in onStartCommand.
                ACTION_CANCEL_PROCESSING.equals(action);
            }
        }
    }

    /**
     * Runs on the main thread for every start request before it is queued, so a cancel takes
     * effect while onHandleIntent is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent runs queued requests one at a time.
        if (!(intent == null || !ACTION_CANCEL_PROCESSING.equals(intent.getAction()))) {
            // The flag is not cleared afterwards, so any later intent handled by this instance
            // also sees it.
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the loader and builder again if they are
            // still active or pending.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent takes no action on it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader is created for each load and replaces any earlier one in the field, so a
        // cancel targets this load.
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile == null) {
            return null;
        }
        try {
            // The time is taken before prepare, so the file's age is measured from when the load
            // started.
            long timestamp = System.currentTimeMillis();
            this.playlistFile.prepare(this, filename);
            // A cancelled prepare returns null and leaves the status at LOADING; the caller then
            // detects the cancel and sets CANCELLED_LOADING.
            if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
                if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = timestamp - this.playlistFile.lastModified;
            // Example: with the 24-hour default and a file modified 30 hours ago, age is
            // 108,000,000 and exceeds 86,400,000, so the result is STALE with no playlist; a
            // modification time in the future also counts as stale, and a max age of 0 or less
            // skips the check.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = this.playlistFile.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before broadcastPlaylistLoaded stores the playlist in
            // currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // commit writes synchronously, so once this returns on the worker thread, readStatus
        // called from elsewhere sees the new value.
        saveStatus(PREF_STATUS, this.status);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An invalid argument and a failed write both fall through to the shared error report
        // below; only a successful write returns early.
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader built from the playlist replaces the field, and onDestroy leaves it alone
            // while the status is SAVING.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences iPrefs = getSharedPreferences(PREF_CONFIG, MODE_PRIVATE);
        if (iPrefs != null) {
            SharedPreferences.Editor iEditor = iPrefs.edit();
            if (iEditor != null) {
                iEditor.putString(key, value.name());
                // commit blocks until the value is written, which keeps the persisted status in
                // order with each setStatus call.
                iEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // The playlist is stored before the broadcast, so receivers can fetch it through
        // getCurrentPlaylist; it must not be null, because its id is read.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // The status is always included, but the filename and playlist id are added only when they
        // are non-null, so receivers must handle either one being absent.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }
}
