/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, taking queued intents one at a time and reporting each outcome as a local
 * broadcast. Each step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so the static query methods can answer from any context without a service instance. The playlist
 * that was loaded, expanded or registered is kept in a static field; expansion reads it as its
 * input and ACTION_SAVE writes it out, so one of these must have set it first. Cancel requests are
 * caught in onStartCommand on the main thread, which sets flags that the worker checks after its
 * long steps.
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

public class Audio609990_PlaylistManager extends IntentService {

    // load playlist with results
    public static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.action.LOAD";
    /**
     * Milliseconds; a value of zero or less turns off the staleness check in loadPlaylist, because
     * that check only runs when the value is above zero.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // launch expansion
    public static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.action.EXPAND";
    /**
     * This key and the next three hold int resource ids of string arrays; a missing extra reads as
     * 0.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // cancel playlist expansion
    public static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.action.CANCEL";

    // save
    public static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.action.SAVE";

    // broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.broadcast.ERROR";
    /**
     * Holds the name() of the PlaylistStatus in effect when the broadcast was built.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

    /**
     * The file that holds the persisted status; every instance and the static query methods read
     * and write this same file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio609990.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    // set when a cancel request arrives
    private volatile boolean cancelled;

    /**
     * Replaced on each load and each save, so a cancel always reaches whichever loader was created
     * last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * In-memory copy of the last status, read when building broadcasts; setStatus keeps it equal
     * to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any single service instance and is shared with every caller of the
     * static accessors.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;
    
    public Audio609990_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio609990_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this class; the max age of 0 turns off the staleness
     * check, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(Audio609990_PlaylistManager.ACTION_LOAD, null, context, Audio609990_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(final String fileName,
            final long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load so the age is measured against the time the load started,
                // not the time it ended.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, fileName);
                // On cancel the status is not changed here, on failure it is set to ERROR_LOADING,
                // and null is returned. The caller then reports the cancel, or sends NOT_LOADED.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // the loader was cancelled or failed...
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    final long loadedPlaylistTimestamp = playlistLoader.timestamp;
                    // Example with the one-day default: timestamp 1,000 and now 90,000,000 give
                    // age 89,999,000, which exceeds 86,400,000, so STALE is set and null is
                    // returned; a timestamp later than now gives a negative age and is also
                    // treated as stale.
                    final long age = now - loadedPlaylistTimestamp;
                    if (maxAgeMilliseconds > 0
                            && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.buildPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the caller stores the playlist as current
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; in the
                // other order this branch could not be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // A missing key gives UNKNOWN; a stored string that names no constant makes valueOf
            // throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ name, but not the EXTRA_ keys, which
        // omit the Audio609990 segment.
        return "com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, null name or empty name is reported as ERROR_SAVING without touching
        // storage.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistLoader so that a cancel arriving during the save can reach this
            // loader too.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The field is set before persisting, so a broadcast built right after this call carries the
     * same status that static queries read.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String name, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, which is acceptable here because this runs on the
                // worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so each caller calls setStatus before this to report the right
        // outcome.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null ids are left out, so receivers see no extra at all rather than a null value.
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this reads the persisted status, so it reflects the last status
     * any instance wrote, even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled; every broadcast here goes through it and stays
        // inside the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, so destroying the service does not mark it cancelled;
        // loads are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    // Cancels by writing the loader state directly; the same is done in
                    // onStartCommand.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true for the whole load,
                // including the validation below.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // one day by default
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Checked before the result, so a cancel reported by the flag, the loader or
                    // the expander wins even when a playlist was built.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so receivers calling getCurrentPlaylist find
                            // the newly loaded playlist.
                            setCurrentPlaylist(playlist);
                            i.putExtra(EXTRA_FILENAME, fileName);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Like the load branch, status is persisted before the current playlist is
                // checked.
                setStatus(PlaylistStatus.EXPANDING);
                // verify there is a current playlist
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check; savePlaylist then reports ERROR_SAVING
                    // for it.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                                                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Returns before any resources are read, so a cancel that came before this
                    // intent skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the id and title of the current one, so
                            // receivers can match it by id.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                // The four arrays are handed to addTracks in the order files,
                                // titles, descriptions, track types.
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;
                                expandedPlaylist = playlistExpander
                                        .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                            }
                        }
                    }

                    // A cancel that reached the expander while it was building wins over a built
                    // result.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before it is replaced as
                        // current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers find the expanded
                            // playlist as current.
                            setCurrentPlaylist(expandedPlaylist);
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        
                        if (!saveAfterExpanding) {
                            // continue
                        } else {
                            // The save runs within the same intent, so the status goes from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current now, so it depends on an earlier load, expand
                // or register.
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Once set, the flag stays true for this service instance; the shown code never
                // clears it, so later loads and expansions on the same instance report
                // cancellation.
                cancelled = true;

                // cancel the loader
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // cancel the expander
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stops the service after flagging the cancel; the running intent only notices it
                // at its next check.
                stopSelf();
            }
        }
        // The cancel intent is still passed on to IntentService, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // The names Audio609990 uses for the methods above.
    public static String getIntentPrefix() { return getPrefix(); }
    /**
     * Delegates to isLoadingOrExpanding, so it is true only while the persisted status is LOADING
     * or EXPANDING.
     */
    static boolean hasPersistedPlaylist(ContextWrapper context) { return isLoadingOrExpanding(context); }
    /**
     * True only while the persisted status is EXPANDING.
     */
    static boolean isRunning(ContextWrapper context) { return isExpanding(context); }
    /**
     * True only while the persisted status is SAVING or EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
    static void register(Playlist playlist) { setCurrentPlaylist(playlist); }
    /**
     * Returns the current playlist and leaves the static field unchanged.
     */
    static Playlist takeResult() { return getCurrentPlaylist(); }
}
