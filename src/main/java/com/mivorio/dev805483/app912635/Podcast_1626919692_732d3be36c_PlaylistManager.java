/*
 * Runs playlist jobs on the worker thread of an IntentService, one queued intent at a time: LOAD
 * reads a playlist file, EXPAND rebuilds the loaded playlist from four string-array resources, and
 * SAVE writes it back to a file. Results go out as local broadcasts, and the loaded playlist is
 * kept in a static field that later EXPAND and SAVE requests read. Each status change is stored
 * both in a field and in SharedPreferences, so other components can query progress through
 * readStatus and its helpers without a service instance. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can stop a job that is already running.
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

public class Podcast_1626919692_732d3be36c_PlaylistManager extends IntentService
{

    public static String getPackagePrefix()
    {
        // Prefix for the action strings below, so that ACTION_LOAD is this value followed by
        // "action.LOAD".
        return "com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c.PlaylistManager.";
    }

    /**
     * Name of the SharedPreferences file; the current status is stored in it under PREF_STATUS as
     * an enum name.
     */
    private static final String PREFS = "com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = getPackagePrefix() + "broadcast.ERROR";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";

    /**
     * Carries the status enum name in NOT_LOADED and ERROR broadcasts, so receivers can tell why a
     * request failed.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance. It is set only after a successful LOAD or
     * EXPAND, and it is what EXPAND and SAVE operate on.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Set only by a CANCEL intent in onStartCommand. LOAD checks it after loading, and EXPAND
     * checks it before building.
     */
    private volatile boolean cancelled;


    public Podcast_1626919692_732d3be36c_PlaylistManager()
    {
        super("Podcast_1626919692_732d3be36c_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the freshness check in loadPlaylist because that
     * check requires maxAge > 0.
     */
    static Intent loadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1626919692_732d3be36c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, error, staleness or a missing file. Every case except loader cancel
     * or error also sets a status that the caller later puts into the NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading so the age is measured against the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasError())
                    return null;

                // For example, with maxAge 86,400,000 and a file stamped 90,000,000 ms before now,
                // age exceeds maxAge and the result is STALE. A timestamp in the future gives a
                // negative age and is also treated as stale.
                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist p = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified here, before the caller stores the playlist in
                // loadedPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(p);
                return p;
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise it returns the last value
     * written by saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = null;
        prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so callers outside
     * the service can use them.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone during SAVING because savePlaylist reuses the loader field to write
     * the file, and marking it cancelled would interfere with the save. The builder is cancelled
     * only if it is still pending or running.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (builder != null)
        {
            if (builder.isPending() || builder.isRunning())
                builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the jobs never overlap
     * each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; loadIntent always
                // supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60L * 60L * 1000L);
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist p = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked even when a playlist was returned, so a cancelled load
                // never replaces loadedPlaylist. A builder left over from an earlier EXPAND in
                // this instance also counts as a cancel.
                if (cancelled || (loader != null && loader.isCancelled()) || (this.builder != null && this.builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                else
                {
                    if (p == null)
                    {
                        // The status sent here is whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        if (p != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so receivers
                            // calling getLoadedPlaylist see the new one.
                            loadedPlaylist = p;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        return;
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPAND needs an earlier successful LOAD or EXPAND in this process. Without one,
                // loadedPlaylist is null and an ERROR_EXPANDING error is sent.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = loadedPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (p == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else
                {
                    playlistId = p.id;

                    // Missing extras default to 0, so the caller must supply all four extras as
                    // valid string-array resource IDs.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name is rejected here. A null name with the save flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        newPlaylist = null;
                        return;
                    }
                    else if (p == null)
                    {
                        newPlaylist = null;
                    }
                    else
                    {
                        Resources r = getResources();
                        if (r == null)
                        {
                            newPlaylist = null;
                        }
                        else
                        {
                            // The new playlist keeps the old id and title, and the metadata copied
                            // below carries over author, image, description and link.
                            this.builder = new Playlist.PlaylistBuilder(p.id, p.title);
                            if (this.builder == null)
                            {
                                newPlaylist = null;
                            }
                            else
                            {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                this.builder.author = p.author;
                                this.builder.imageUrl = p.imageUrl;
                                this.builder.description = p.description;
                                this.builder.link = p.link;
                                // The four arrays are passed to addItems together in the same
                                // order: files, titles, descriptions and track types.
                                newPlaylist = this.builder.addItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during the build wins over the result, even if build
                    // returned a playlist.
                    if (this.builder != null && this.builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else
                    {
                        // The order here is: set the status, notify AudioService, replace
                        // loadedPlaylist, broadcast, then optionally save. Receivers of EXPANDED
                        // therefore already see the new playlist.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding)
                        {
                            savePlaylist(newPlaylist, fileName);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVE writes whatever loadedPlaylist currently holds. If nothing is loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist p = loadedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier job is still running in onHandleIntent. The CANCEL intent itself is still queued and
     * later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null)
                {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader stored in the loader field, which lets onDestroy see the
     * save in progress. Every path other than a successful save falls through to ERROR_SAVING plus
     * an error broadcast.
     */
    private void savePlaylist(Playlist p, String fileName)
    {
        if (p != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(p);
            if (this.loader == null)
                return;
            try
            {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(fileName);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastSaved(final String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the current status field, so setStatus must be called before this. The file name and
     * id are added only when they are non-null.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Keeps the field and the stored preference in step, so the status seen here matches what
     * readStatus returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = null;
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, which is acceptable on the worker thread and makes
                // the new status visible to readStatus as soon as this returns.
                editor.commit();
            }
        }
    }
}
