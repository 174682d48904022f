/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, reporting
 * progress as a status kept both in a field and in SharedPreferences, and results as local
 * broadcasts. onHandleIntent dispatches on the action string: LOAD reads a file through
 * Playlist.PlaylistLoader into the static currentPlaylist, EXPAND rebuilds currentPlaylist with
 * tracks from string-array resources through Playlist.PlaylistBuilder and may then save it, and
 * SAVE writes currentPlaylist to a file. CANCEL is acted on in onStartCommand on the main thread,
 * so it can flag the loader and builder the worker is using. Static helpers read the persisted
 * status so other components can check progress from any context.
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
import java.util.concurrent.TimeUnit;

public class Podcast_1626919721_0d8be25b6f_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; it is written on the worker thread and read through the static getter.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcast;
    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread; status mirrors the value setStatus persists.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never reset, so for the rest of this instance's life every LOAD ends as
     * CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    public Podcast_1626919721_0d8be25b6f_PlaylistManager() {
        super("Podcast_1626919721_0d8be25b6f_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no limit, so any cached file is
     * accepted; an intent without this extra gets the one-day default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(actionPrefix() + "action.LOAD", null, context, Podcast_1626919721_0d8be25b6f_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the load finishes without cancellation or error and the file
     * is young enough. On success status becomes FRESH, a too-old file gives STALE, and exceptions
     * give NOT_FOUND or ERROR_LOADING; a cancelled or failed load that throws nothing leaves the
     * caller's LOADING status. Example: limit 86,400,000 ms and a timestamp two days old gives
     * ageMillis 172,800,000, so STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus error = null;
            try {
                // Captured before loading so age is measured from when the load began, not from
                // when it ended.
                long timeLoading = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long ageMillis = timeLoading - loader.timestamp;
                    // With a limit set, a negative age (timestamp later than the load start) is
                    // rejected as stale.
                    if (maxCacheAge <= 0 || (ageMillis >= 0 && ageMillis <= maxCacheAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks cancellation and
                        // publishes currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            if (error != null) {
                setStatus(error);
            }
        }
        return playlist;
    }

    /**
     * Reads from SharedPreferences rather than the instance field, so it works while no service
     * instance exists. valueOf requires the stored string to match an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String actionPrefix() {
        return "com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Every status change goes through here so the field and the persisted copy stay in step for
     * the static getters.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", status);
    }

    /**
     * Any failure path, whether null playlist, null or empty filename or IOException, ends in
     * ERROR_SAVING plus an error broadcast. SAVING is set here as well because the EXPAND path
     * calls this directly.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    success = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(actionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so getStatus sees the new value as soon as this returns;
     * blocking is acceptable on the worker thread.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status field, so callers set the error status first, as
     * every caller here does.
     */
    private void broadcastError(String filename, String plid) {
        Intent intent = new Intent();
        intent.setAction(actionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        if (plid != null)
            intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", plid);
        localBroadcast.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast; onCreate precedes onStartCommand and onHandleIntent.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent runs queued intents one at a time, so a queued
            // CANCEL would only be reached after the running work ends. Marking the loader and
            // builder cancelled lets the running work notice.
            if ((actionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (builder != null)
                    builder.cancel();
                // Requests a stop, which leads to onDestroy also cancelling pending or running
                // work.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super; onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING so teardown does not cut a save short.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((actionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFile = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                // Default is one day, 86,400,000 ms, used only when the extra is missing.
                long maxPlaylistCacheAge = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
                if (playlistFile != null && !"".equals(playlistFile)) {
                    Playlist playlist = loadPlaylist(playlistFile, maxPlaylistCacheAge);
                    // Cancellation is checked after the load returns, so even a successfully read
                    // playlist is discarded and reported as CANCELLED_LOADING. The builder check
                    // also sees a builder left from an earlier EXPAND on this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(actionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", playlistFile);
                                broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                localBroadcast.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                            // or LOADING when the loader failed without throwing.
                            broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", playlistFile);
                            localBroadcast.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    }
                } else {
                    // A null or empty filename is reported without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                }
            } else if ((actionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist
                // must come first; otherwise the result is ERROR_EXPANDING with no playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String plid = playlist.id;

                    // Each of the four ids must name a string-array resource, since all four are
                    // read with getStringArray.
                    int filesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new builder keeps the current playlist's id, title and
                                // metadata; the tracks come from the four arrays passed together
                                // to addTracks.
                                builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (builder != null) {
                                    String[] audioFiles = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    builder.description = playlist.description;
                                    builder.imageUrl = playlist.imageUrl;
                                    builder.author = playlist.author;
                                    builder.link = playlist.link;
                                    expandedPlaylist = builder.addTracks(audioFiles, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after build returns, so a CANCEL arriving mid-build discards the
                    // expanded playlist and reports CANCELLED_EXPANDING with the old id.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Order: AudioService is told, then currentPlaylist is replaced and
                            // broadcast, then the optional save runs, so status goes EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                localBroadcast.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, plid);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((actionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves currentPlaylist as it stands; if nothing is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME"));
            } else if ((actionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
