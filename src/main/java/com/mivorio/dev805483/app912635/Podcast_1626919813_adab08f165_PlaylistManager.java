/*
 * Runs playlist load, expand and save jobs as a queued background service, driven by intents whose
 * action strings are built from getPrefix(). Each job moves a status through a working state such
 * as LOADING, EXPANDING or SAVING to a result state. setStatus keeps that status in a field and
 * commits it to shared preferences, so static helpers such as readStatus and isLoadingOrExpanding
 * can report progress from any component. Results go out as local broadcasts carrying the
 * filename, playlist id or status. A loaded or expanded playlist becomes the static current
 * playlist that EXPAND and SAVE work from, so a LOAD or setCurrentPlaylist must come first.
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
 * IntentService runs onHandleIntent for one intent at a time on a single worker thread, so LOAD,
 * EXPAND and SAVE never overlap within an instance, while onStartCommand and onDestroy run on the
 * main thread.
 */
public class Podcast_1626919813_adab08f165_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread and flagged cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile; the same holds for expander.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never reset here, so later LOAD and EXPAND jobs in this
     * service instance take their cancelled path; SAVE does not check it.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status, which the broadcasts read; other components read the
     * persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist; replaced after a successful LOAD or EXPAND and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165.PlaylistManager";
    private static final String PACKAGE_NAME = "com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165";
    private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.extra.";

    // Default maximum age of a playlist file before it is treated as stale
    private static long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;



    public Podcast_1626919813_adab08f165_PlaylistManager() {
        super("Podcast_1626919813_adab08f165_PlaylistManager");
    }

    /**
     * @return an Intent that loads the given playlist file when started as a service
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The action equals getPrefix() + "action.LOAD", the string onHandleIntent matches. A max
        // age of 0 turns off the staleness check in loadPlaylist, so a file of any age is parsed.
        Intent intent = new Intent(PACKAGE_NAME + ".PlaylistManager.action.LOAD", null,
                context, Podcast_1626919813_adab08f165_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist, or null when the file is stale, missing or unreadable, or when
     * the loader reports cancelled or failed. In those last two cases no status is set here, so it
     * stays LOADING as onHandleIntent set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // Taken before load, so the age is measured from when loading began.
                final long nowMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example: with maxAgeMillis 86,400,000 (24 hours) and loadedAt 90,000,000 ms
                    // before now, the age exceeds the limit and the result is STALE. A negative
                    // age, meaning loadedAt is later than now, is also treated as stale.
                    long playlistAgeMillis = nowMillis - playlistFile.loadedAt;
                    if (maxAgeMillis > 0 &&
                            (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        // Don't bother parsing if the file is old
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // File exists and is fresh enough -- go ahead and parse it
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status committed by persistStatus, returning UNKNOWN when none is stored. Enum
     * valueOf throws IllegalArgumentException for text that is not a constant name; persistStatus
     * writes name(), so its values round-trip.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status =
                        PlaylistStatus.valueOf(
                                settings.getString("STATUS",
                                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Base for action strings: getPrefix() + "action.LOAD" equals the action createLoadIntent
     * builds. Extras use the separate EXTRA_PREFIX.
     */
    public static String getPrefix() {
        return PACKAGE_NAME + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast instead of being written. On success SAVED is committed before PLAYLIST_SAVED is
     * sent, so a receiver calling readStatus sees SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            } else {
                return;
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Only this method writes the status field, and it persists each change as well, so the field
     * and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the broadcast that follows
     * each setStatus call.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor =
                    settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell, for instance, CANCELLED_LOADING from
     * ERROR_SAVING; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS",
                this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This check and the two below read the persisted status rather than the field, so they work
     * from any context, even with no service instance running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onStartCommand or onHandleIntent, so the
        // broadcast helpers can rely on broadcastManager being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still loading or saving is flagged cancelled unless the status is SAVING, which
        // leaves a save in progress to finish. The builder is cancelled if it is running or
        // already done.
        if (this.status != PlaylistStatus.SAVING &&
                this.playlistFile != null &&
                (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
            this.playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isDone())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // An absent extra falls back to MAX_AGE_MILLISECS, 24 hours.
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                                MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, so a CANCEL that arrived during the
                    // load turns any result, even a parsed playlist, into CANCELLED_LOADING.
                    if (!this.cancelled &&
                            (this.playlistFile == null || !this.playlistFile.isCancelled()) &&
                            (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is replaced before the broadcast, so a receiver
                                // calling getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                                broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.playlistId);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null result not caused by cancellation is reported with the status
                            // loadPlaylist left, such as STALE or NOT_FOUND, or LOADING when the
                            // loader failed.
                            Intent broadcast = new Intent();
                            broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                            broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename fails at once without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                // Builds a new playlist from the current one plus entries from four string-array
                // resources whose ids arrive as extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.playlistId;
                    // Each missing id extra yields 0, which is passed straight to getStringArray.
                    int filesResId =
                            intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename =
                            intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, so a save can be requested without
                    // one; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    }
                    // Checked once before building; a CANCEL during the build is caught afterwards
                    // through expander.isCancelled.
                    if (!this.cancelled) {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Use the string-array resources to supply the file names,
                                // titles, descriptions and track types.
                                this.expander = new Playlist.PlaylistBuilder(currentPlaylist.playlistId,
                                        currentPlaylist.source);
                                if (this.expander != null) {
                                    String files[] = resources.getStringArray(filesResId);
                                    String titles[] = resources.getStringArray(titlesResId);
                                    String descriptions[] = resources.getStringArray(descriptionsResId);
                                    String trackTypes[] = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistBuilder expander = this.expander;
                                    expander.folder = currentPlaylist.folder;
                                    expander.format = currentPlaylist.format;
                                    expander.owner = currentPlaylist.owner;
                                    expander.createdAt = currentPlaylist.createdAt;
                                    playlist = expander.withEntries(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        return;
                    }
                    // The builder is the one cancelled by onStartCommand or onDestroy, so this
                    // catches a CANCEL that arrived while build was running.
                    if (this.expander != null &&
                            this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist. The
                            // static field is replaced only below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Podcast_1626919813_adab08f165_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.playlistId);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Saving replaces the EXPANDED status with SAVING and then SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever playlist is current at this point, including one just
                // expanded; savePlaylist sets SAVING again before writing.
                setStatus(PlaylistStatus.SAVING);
                String filename =
                        intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else {
                // Cancelling is handled in onStartCommand
                (getPrefix() + "action.CANCEL").equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as each intent arrives, ahead of the worker queue, so CANCEL
            // reaches a job still inside onHandleIntent. The intent is still passed to super and
            // queued, where onHandleIntent does nothing with it.
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // The names Podcast_1626919813_adab08f165 uses for the methods above.
    static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
