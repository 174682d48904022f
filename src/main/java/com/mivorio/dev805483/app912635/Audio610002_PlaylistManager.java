/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each result through local broadcasts. Every step records a status in a volatile field
 * and in SharedPreferences, so the static helpers can read progress from other components without
 * a service instance. The loaded or expanded playlist goes into a static field, and expand and
 * save both read it, so they need a prior successful load or a setCurrentPlaylist call.
 * ACTION_CANCEL is acted on in onStartCommand on the main thread, and onHandleIntent checks the
 * resulting flags after its work returns.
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

public class Audio610002_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names start with this prefix; the extra keys below use a different
     * prefix without the Audio610002 segment, so they do not match it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev805483.app912635.Audio610002.PlaylistManager.";
    }

    public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

    public static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio610002.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio610002.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio610002.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio610002.PlaylistManager.action.CANCEL";

    /**
     * Receivers must register for these with a filter that includes CATEGORY_DEFAULT, since every
     * broadcast below adds that category.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio610002.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio610002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio610002.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio610002.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS always, and EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when the caller
     * passed a non-null value.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio610002.PlaylistManager.broadcast.ERROR";

    /**
     * Static so it outlives each service instance and can be read through getCurrentPlaylist; it
     * is written on the worker thread when a load or expand succeeds.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * These are volatile because onStartCommand and onDestroy write or read them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN for each new instance, while the persisted copy keeps the last value
     * across instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio610002_PlaylistManager() {
        super("Audio610002_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any saved file is accepted; an
     * intent without the extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistRequestIntent = new Intent(ACTION_LOAD, null, context, Audio610002_PlaylistManager.class);
        playlistRequestIntent.putExtra(EXTRA_FILENAME, filename);
        playlistRequestIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistRequestIntent;
    }

    /**
     * Reads the persisted copy, not the instance field, so it works when no service is running.
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus pm_status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev805483.app912635.Audio610002.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            pm_status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return pm_status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus pm_status = getStatus(context);
        return pm_status == PlaylistStatus.LOADING || pm_status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus pm_status = getStatus(context);
        return pm_status == PlaylistStatus.SAVING || pm_status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code install a playlist that a later ACTION_EXPAND or ACTION_SAVE will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that every broadcast helper has it before the first onHandleIntent call.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // can't cancel a save request
        if (status != PlaylistStatus.SAVING) {
            // Read into a local once, because onHandleIntent may replace the field on the worker
            // thread between the checks. A running save keeps its loader, but an expansion is
            // cancelled whatever the status.
            Playlist.PlaylistLoader loader = playlistLoader;
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * @param intent the incoming request
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit defaults to 86400000 ms, one day.
                final long maxPlaylistMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null name is left out of the error broadcast, because broadcastError drops
                // null values; receivers still get ERROR_LOADING in EXTRA_STATUS.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxPlaylistMillisecs);
                // The expander flag can stay set from an earlier cancelled expand in this
                // instance. A playlist that finished loading before the cancel is dropped here and
                // never stored in currentPlaylist, although loadPlaylist has already passed it to
                // AudioService.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so that a receiver calling getCurrentPlaylist gets
                        // this playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                    return;
                } else {
                    // EXTRA_STATUS gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once so that a concurrent setCurrentPlaylist cannot change which playlist
                // is expanded partway through.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    final String playlistID = playlistToExpand.id;
                    // The four resource IDs default to 0, which getStringArray in
                    // expandCurrentPlaylist rejects with Resources.NotFoundException, and nothing
                    // here catches it.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. With the flag set,
                    // savePlaylist then rejects it and reports ERROR_SAVING after the expanded
                    // broadcast.
                    boolean saveWhenExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Catches a cancel that arrived before this request started, so no expansion
                    // work is done.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        playlist = null;
                        return;
                    } else {
                        playlist = expandCurrentPlaylist(playlistToExpand, filesResID, titlesResID, descriptionsResID, trackTypesResID);
                    }
                    // The cancel landed while addTracks or build was running, so the result is
                    // dropped and currentPlaylist keeps the unexpanded playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, before currentPlaylist is replaced by
                        // it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // version.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // The save runs on this same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveWhenExpanded)
                            savePlaylist(playlist, filename);
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is loaded, savePlaylist receives null and reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier request is still being handled. The cancel intent is still passed to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stopping the service leads to onDestroy, which repeats the cancellation of
                // anything still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxPlaylistMillisecs) {
        Playlist playlist = null;

        // Kept in the field so that onStartCommand and onDestroy can cancel the load while load()
        // runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try {
                // Taken before loading so that a slow read does not add to the file's measured
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns null without changing status; onHandleIntent reports it.
                if (playlistLoader.isCancelled())
                    return playlist;
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                long ageMillis = now - playlistLoader.timestamp;
                // For example, with a one-day limit of 86400000 ms and a timestamp three hours
                // old, the age is 10800000, so the playlist counts as FRESH; at 25 hours old it is
                // STALE. A negative age, meaning a timestamp in the future, also counts as STALE
                // unless the limit is 0 or less.
                if (maxPlaylistMillisecs <= 0 || (ageMillis >= 0 && ageMillis <= maxPlaylistMillisecs)) {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is notified before onHandleIntent stores the playlist in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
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
     * Returns null only when the playlist or the resources are null; otherwise it builds a new
     * playlist with the same ID and name, the same metadata, properties, options and extras, plus
     * tracks from the four parallel string arrays.
     */
    private Playlist expandCurrentPlaylist(Playlist playlist, int filesResID, int titlesResID, int descriptionsResID, int trackTypesResID) {
        Playlist expandedPlaylist = null;

        if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {

                // Stored in the field so that onStartCommand and onDestroy can cancel it while
                // addTracks or build runs.
                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                if (playlistExpander != null) {
                    String[] filenames = resources.getStringArray(filesResID);
                    String[] titles = resources.getStringArray(titlesResID);
                    String[] descriptions = resources.getStringArray(descriptionsResID);
                    String[] trackTypes = resources.getStringArray(trackTypesResID);
                    playlistExpander.metadata = playlist.metadata;
                    playlistExpander.properties = playlist.properties;
                    playlistExpander.options = playlist.options;
                    playlistExpander.extras = playlist.extras;

                    expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                }
            }
        }

        return expandedPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist, a null or empty filename, or an IOException all fall through to the
        // ERROR_SAVING report at the end.
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistLoader so that onDestroy can tell a save is running, through
            // status, and leave it alone.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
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
     * The field is set first because the broadcast helpers read it. commit writes to disk
     * synchronously, so getStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        persistStatus("STATUS", _status);
    }

    private void persistStatus(String key, PlaylistStatus _status) {
        // Must use the same preferences name as getStatus, or the static helpers would read a
        // different store.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev805483.app912635.Audio610002.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, _status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * The status is taken from the field, so callers must call setStatus before this method to
     * report the right reason.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(localIntent);
    }
}
