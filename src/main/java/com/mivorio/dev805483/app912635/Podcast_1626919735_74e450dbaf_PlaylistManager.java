/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome by local broadcast. Each status change is kept in the instance
 * field and also persisted in SharedPreferences, so the static helpers can report progress without
 * a running instance. The static currentPlaylist is shared across the process: expand and save
 * read it, and a successful load or expand replaces it. ACTION_CANCEL is acted on in
 * onStartCommand on the main thread, where it sets flags and cancels the active loader or builder;
 * onHandleIntent checks these flags only after its work returns.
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

public class Podcast_1626919735_74e450dbaf_PlaylistManager extends IntentService {

    /**
     * Intents carrying these actions are dispatched in onHandleIntent, except CANCEL, which does
     * its work in onStartCommand and is a no-op when it reaches the queue.
     */
    public static final String             ACTION_LOAD                    = "com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.action.LOAD";
    public static final String             ACTION_EXPAND                  = "com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.action.EXPAND";
    public static final String             ACTION_SAVE                    = "com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.action.SAVE";
    public static final String             ACTION_CANCEL                  = "com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.action.CANCEL";
    /**
     * Results go out through LocalBroadcastManager, so only receivers registered inside this
     * process get them; every result uses CATEGORY_DEFAULT.
     */
    public static final String             BROADCAST_PLAYLIST_SAVED       = "com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String             BROADCAST_PLAYLIST_LOADED      = "com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String             BROADCAST_PLAYLIST_NOT_LOADED  = "com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String             BROADCAST_PLAYLIST_EXPANDED    = "com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String             BROADCAST_ERROR                = "com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so they do not start with
     * getActionPrefix().
     */
    public static final String             EXTRA_PLAYLIST_ID              = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    private static final String            EXTRA_FILENAME                 = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    private static final String            EXTRA_MAX_AGE_MILLISECS        = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String            EXTRA_STATUS                   = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    private static final String            EXTRA_SAVE_AFTER_EXPANDING     = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String            EXTRA_FILES_RES_ID             = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String            EXTRA_TITLES_RES_ID            = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String            EXTRA_DESCRIPTIONS_RES_ID      = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String            EXTRA_TRACK_TYPES_RES_ID       = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Status is persisted here under STATUS_KEY as the enum constant's name, so it outlives the
     * service instance.
     */
    private static final String            PREFS_NAME                     = "com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager";
    private static final String            STATUS_KEY                     = "STATUS";

    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus        status                         = PlaylistStatus.UNKNOWN;

    /**
     * Written on the worker thread and read through the static accessors.
     */
    private static Playlist                currentPlaylist;

    private LocalBroadcastManager          broadcaster;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread. Only ever set to
     * true, so after a cancel every later load or expand handled by the same instance is treated
     * as cancelled.
     */
    private volatile boolean               cancelled;
    /**
     * Set on the worker thread and cancelled from the main thread or onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Both action and broadcast constants begin with this prefix, which receivers can use to match
     * them.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted value, not the instance field, so it works from any component with a
     * ContextWrapper.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param filename file of the playlist to load.
     * @return an intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Podcast_1626919735_74e450dbaf_PlaylistManager.ACTION_LOAD, null, context, Podcast_1626919735_74e450dbaf_PlaylistManager.class);
        intent.putExtra(Podcast_1626919735_74e450dbaf_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 switches off the staleness check in loadPlaylist, because that check
        // only runs when the maximum is above zero. Load intents without this extra fall back to
        // one day instead.
        intent.putExtra(Podcast_1626919735_74e450dbaf_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Podcast_1626919735_74e450dbaf_PlaylistManager() {
        super("Podcast_1626919735_74e450dbaf_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so intents are only handled after onCreate has
        // run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to complete.
        if (status != PlaylistStatus.SAVING) {
            // The loader is stopped by assigning its state field directly; the worker sees this
            // through isCancelled().
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status, including during a save that follows an
        // expansion.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Podcast_1626919735_74e450dbaf_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so a null or empty
                // filename stores LOADING briefly and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Podcast_1626919735_74e450dbaf_PlaylistManager.EXTRA_FILENAME);

                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(Podcast_1626919735_74e450dbaf_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !("".equals(filename))) {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading returns, so a playlist loaded
                    // meanwhile is neither made current nor broadcast, and the status becomes
                    // CANCELLED_LOADING.
                    boolean loaderCancelled = (loader != null) && loader.isCancelled();
                    boolean expanderCancelled = (expander != null) && expander.isCancelled();
                    if (cancelled || loaderCancelled || expanderCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            // Broadcast the playlist.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // EXTRA_STATUS holds whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It can also be LOADING when the loader reported an error
                        // without throwing.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Podcast_1626919735_74e450dbaf_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on a snapshot of the current playlist; with none set, the error
                // broadcast carries neither filename nor id.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    Playlist newPlaylist = null;
                    String playlistId = oldPlaylist.id;

                    // Ids of the parallel string array resources handed to the PlaylistBuilder.
                    int filesResid = intent.getIntExtra(Podcast_1626919735_74e450dbaf_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResid = intent.getIntExtra(Podcast_1626919735_74e450dbaf_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResid = intent.getIntExtra(Podcast_1626919735_74e450dbaf_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResid = intent.getIntExtra(Podcast_1626919735_74e450dbaf_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    // This filename is used only for the optional save after expanding.
                    String filename = intent.getStringExtra(Podcast_1626919735_74e450dbaf_PlaylistManager.EXTRA_FILENAME);

                    // A null filename passes the empty-string test, so with the flag set,
                    // saveAfterExpanding is true. savePlaylist then rejects the null and
                    // broadcasts ERROR_SAVING after EXPANDED.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(Podcast_1626919735_74e450dbaf_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    boolean success = false;
                    // An early cancel returns before any builder is created, and the old playlist
                    // stays current.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        // oldPlaylist was already checked non-null above, so success starts true
                        // here.
                        success = oldPlaylist != null;
                    }
                    Resources res = null;
                    if (success) {
                        res = getResources();
                        success = (res != null);
                    }

                    if (success) {
                        // Storing the builder in the field makes it the target of onStartCommand's
                        // and onDestroy's cancel while it works.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        success = (expander != null);
                    }
                    if (success) {
                        // A missing extra leaves an id of 0, for which getStringArray throws
                        // Resources.NotFoundException, and nothing here catches it. The four
                        // arrays are passed to addTracks as parallel lists.
                        String[] files = res.getStringArray(filesResid);
                        String[] titles = res.getStringArray(titlesResid);
                        String[] descriptions = res.getStringArray(descriptionsResid);
                        String[] trackTypeStrings = res.getStringArray(trackTypesResid);

                        // Carry the attributes of the playlist being expanded over to the builder.
                        expander.creationTime = oldPlaylist.creationTime;
                        expander.description = oldPlaylist.description;
                        expander.link = oldPlaylist.link;
                        expander.image = oldPlaylist.image;

                        // The builder keeps the old playlist's id and name from its constructor,
                        // so receivers can match the expanded playlist by EXTRA_PLAYLIST_ID.
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                    }
                    // A builder cancelled during build overrides any playlist it returned; the old
                    // playlist stays current.
                    boolean expanderCancelled = (expander != null) && expander.isCancelled();
                    if (expanderCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is persisted before AudioService is told, so readStatus already
                        // reports it during that callback.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the new playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            // Broadcast the playlist.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success, after AudioService has received the new
                            // playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so the persisted status moves
                        // on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Podcast_1626919735_74e450dbaf_PlaylistManager.ACTION_SAVE.equals(action)) {
                // The status is SAVING even when currentPlaylist is null; savePlaylist then turns
                // that into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(Podcast_1626919735_74e450dbaf_PlaylistManager.EXTRA_FILENAME));
            } else if (Podcast_1626919735_74e450dbaf_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }

        }
    }

    /**
     * Loads the file with a fresh PlaylistLoader and returns a playlist only if it is neither
     * cancelled, failed nor too old. Every other outcome returns null and leaves a status for the
     * caller to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The reference time is read before load() starts and compared with the loader's
                // timestamp. Example: with a maximum of 86,400,000 ms and a timestamp 90,000,000
                // ms earlier, the age exceeds the maximum, so the result is STALE.
                long whenDownloadEnded = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader is cancelled or reports an error, null is returned with the
                // status still LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long ageMillisecs = whenDownloadEnded - loader.timestamp;
                    // A negative age, meaning a timestamp later than the reference time, also
                    // counts as stale.
                    if (maxAgeMillisecs > 0L && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // Set the status and leave playlist set to null.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before the caller checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and goes straight to
        // ERROR_SAVING with an error broadcast.
        boolean success = (playlist != null && filename != null && !("".equals(filename)));
        if (success) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist and replaces the field, so a cancel during the save
            // targets this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            success = (loader != null);
        }
        if (success) {
            try {
                loader.save(this, filename);
                // SAVED is stored before the saved broadcast is sent, so receivers reading the
                // status see the final value.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are updated together. commit() writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus(Podcast_1626919735_74e450dbaf_PlaylistManager.STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Podcast_1626919735_74e450dbaf_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast_1626919735_74e450dbaf_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the status field at call time, so every caller sets the failure status first. The
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Podcast_1626919735_74e450dbaf_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast_1626919735_74e450dbaf_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Podcast_1626919735_74e450dbaf_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Podcast_1626919735_74e450dbaf_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Podcast_1626919735_74e450dbaf_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop once it has flagged the work as cancelled.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
