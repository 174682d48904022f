/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist and checks its age. EXPAND builds a new playlist from the current one plus four
 * string-array resources, and can then save it. SAVE writes the current playlist to a file. Each
 * action records its progress through setStatus, which keeps the status in a field and in
 * SharedPreferences so the static readStatus helpers can report it from any context. Results go
 * out as local broadcasts, successful loads and expansions become the process-wide static
 * currentPlaylist, and CANCEL flips volatile flags from the main thread that the worker checks
 * after each long step.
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

public class Podcast_1626919745_415d02c69e_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared by any method here, so once set, every later
     * LOAD or EXPAND on this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE work on whatever it holds,
     * and it changes only through setCurrentPlaylist, which the success broadcasts call.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * for positive limits; a LOAD intent built without this extra gets the one-day default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(SERVICE_NAME + ".action.LOAD", null, context, Podcast_1626919745_415d02c69e_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);   // no age limit
        return loadIntent;
    }

    public Podcast_1626919745_415d02c69e_PlaylistManager() {
        super("Podcast_1626919745_415d02c69e_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader if it's still pending or running.
        if (status != PlaylistStatus.SAVING // Don't cancel saving playlist
                && playlistLoader != null) {
            if (playlistLoader.isPending()
                    || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending()
                    || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so a CANCEL can reach the flags while onHandleIntent is still busy
     * with an earlier intent. The intent is still passed to super, which queues it for
     * onHandleIntent, where the CANCEL branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((SERVICE_NAME + ".action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((SERVICE_NAME + ".action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                // The fallback 3600000 * 24 is 86,400,000 ms, which still fits in an int before it
                // is widened to long.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 3600000 * 24); // 1 day
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loading ends, so a cancel that lands
                    // mid-load discards even a playlist that was read, and currentPlaylist keeps
                    // its previous value.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                                broadcastPlaylistLoaded(filename, loadedPlaylist);
                        } else {
                            // The status in this broadcast is whatever loadPlaylist left:
                            // NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when the loader
                            // reported itself cancelled or failed.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if ((SERVICE_NAME + ".action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through the expansion.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistId = playlistToExpand.id;
                // Each resource id defaults to 0 when its extra is missing; all four must name
                // string arrays for the getStringArray calls below to succeed.
                int filenames_res_id = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
                int descriptions_res_id = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int titles_res_id = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
                int track_types_res_id = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a filename other than the empty string; a null
                // filename passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistBuilder(
                                playlistToExpand.id,
                                playlistToExpand.title
                        );
                        if (this.playlistExpander != null) {
                            String[] filenames = resources.getStringArray(filenames_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] track_types = resources.getStringArray(track_types_res_id);


                            // The expanded playlist keeps the id, title, author, image,
                            // description and link of the playlist it is built from.
                            playlistExpander.author = playlistToExpand.author;
                            playlistExpander.imageUrl = playlistToExpand.imageUrl;
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.link = playlistToExpand.link;

                            expandedPlaylist = playlistExpander.addTracks(
                                    filenames,
                                    titles,
                                    descriptions,
                                    track_types
                            ).build();
                        }
                    }
                }
                // A cancel that reached the builder during the build wins over a built result, so
                // expandedPlaylist is then dropped.
                if ((this.playlistExpander != null)
                        && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist. It becomes current
                    // inside broadcastPlaylistExpanded, before any save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when getResources returned null or build() returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((SERVICE_NAME + ".action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled; if that is
                // null, savePlaylist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME"));
            } else if ((SERVICE_NAME + ".action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    /**
     * Null playlist, null filename and empty filename all end in ERROR_SAVING with an error
     * broadcast. The save loader is kept in playlistLoader, where onDestroy sees it but leaves it
     * alone while the status is SAVING; an IOException prints its stack trace and falls through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave == null)
                || (filename == null)
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistLoader == null) return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * currentPlaylist is set before the send so receivers that call getCurrentPlaylist on this
     * broadcast already see the new playlist; only the filename and id travel in the intent.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent broadcastResults = new Intent();
            broadcastResults.setAction(SERVICE_NAME + ".broadcast.PLAYLIST_LOADED");
            broadcastResults.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(loadedPlaylist);
            broadcastResults.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
            broadcastResults.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastResults);
        }
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file (NOT_FOUND) or another
     * IOException (ERROR_LOADING), and the read playlist with status FRESH otherwise. The age
     * compares a clock reading taken before load() with the timestamp the loader reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return loadedPlaylist;
        try {
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled()
                    || playlistLoader.hasFailed()) {
                return loadedPlaylist;
            }
            // Example: with the one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms before
            // now gives an age over the limit and STALE; a timestamp later than now gives a
            // negative age, also STALE. A limit of 0 or below skips the check.
            long playlistAge = now - playlistLoader.timestamp;
            if (maxAgeMillis > 0
                    && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return loadedPlaylist;
            }
            loadedPlaylist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, while currentPlaylist is set only later in
            // broadcastPlaylistLoaded and only if no cancel was seen.
            AudioService.onPlaylistLoaded(loadedPlaylist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }
    /**
     * The status name tells receivers which step failed or was cancelled; filename and playlist id
     * are added only when not null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(SERVICE_NAME + ".broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorBroadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
            Intent broadcastResults = new Intent();
            broadcastResults.setAction(SERVICE_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
            broadcastResults.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastResults.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", this.status.name());
            broadcastResults.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastResults);
    }

    /**
     * Like the loaded broadcast, this sets currentPlaylist before sending, so the expanded
     * playlist replaces the one it was built from.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastResults = new Intent();
            broadcastResults.setAction(SERVICE_NAME + ".broadcast.PLAYLIST_EXPANDED");
            broadcastResults.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastResults.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastResults);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastResults = new Intent();
        broadcastResults.setAction(SERVICE_NAME + ".broadcast.PLAYLIST_SAVED");
        broadcastResults.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastResults.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastResults);
    }
    /**
     * The field serves this instance and the preference serves the static readers; commit() writes
     * synchronously on the worker thread, so a read right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusValue("STATUS", status);
    }

    private void putStatusValue(final String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null) {
                prefs_editor.putString(key, status.name());
                prefs_editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * The value is the last one written to preferences, which survives the service stopping, so a
     * status left at LOADING or EXPANDING keeps this true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                ||  (status == PlaylistStatus.EXPANDING));
    }
    /**
     * UNKNOWN when STATUS was never written; a stored name that matches no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                ||  (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.EXPANDING));
    }
    /**
     * Prefix for every action and broadcast name, and the name of the preferences file that holds
     * STATUS.
     */
    static final String SERVICE_NAME = "com.mivorio.dev805483.app912635.Podcast_1626919745_415d02c69e" + ".PlaylistManager";
    /**
     * Adds the trailing dot, so appending "action.LOAD" gives the LOAD action string.
     */
    public static String getActionPrefix() {
        return SERVICE_NAME + ".";
    }
}
