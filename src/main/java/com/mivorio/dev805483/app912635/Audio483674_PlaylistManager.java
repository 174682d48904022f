/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and publishes each outcome as a local broadcast. Each stage is recorded as a PlaylistStatus,
 * both in a field and in private SharedPreferences, so other components can query progress through
 * readStatus and the is* helpers without binding to the service. A load reads a file through
 * Playlist.Loader, keeps it only if it is fresh enough, and stores it in the static
 * currentPlaylist. An expand builds a new playlist from that current one plus four string-array
 * resources, so a load or setCurrentPlaylist must come first; an expand can also chain into a
 * save. Cancel requests are caught in onStartCommand on the main thread, which sets the volatile
 * cancelled flag and cancels whichever loader or expander is live, so the worker sees it when its
 * step returns.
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
 * An IntentService that loads, expands and saves a playlist in the background and broadcasts the results.
 */
public class Audio483674_PlaylistManager extends IntentService 
{
    /**
     * Actions and broadcast names share the getActionPrefix prefix, while extras use a separate
     * fixed prefix; receivers must match these exact strings.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RESID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread. It mirrors the persisted "STATUS" preference
     * through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, so a cancel or onDestroy can reach it from the
     * main thread.
     */
    private volatile Playlist.Loader loader;
    /**
     * Holds the builder of the latest expand, for the same cross-thread cancellation as loader.
     */
    private volatile Playlist.Builder expander;
    /**
     * Set only by a cancel request in onStartCommand, and read by the worker before and after each
     * load or expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist is shared by all callers and outlives any one service instance for
     * the life of the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the persisted status rather than the field, so it answers from any component, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here, so this is true for either stage.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev805483.app912635.Audio483674.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Max age 0 turns off the freshness check in loadPlaylist, so a file with any timestamp is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio483674_PlaylistManager.ACTION_LOAD, null, context, Audio483674_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored text must be the name() of a
     * PlaylistStatus constant, as writeStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev805483.app912635.Audio483674.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The field is updated before the preference so that broadcastError, which reads the field,
     * reports the same value that gets persisted.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String name, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.Audio483674.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    public Audio483674_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio483674_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any broadcast; onCreate runs before the first onHandleIntent, so
        // every broadcast path has it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any in-progress loader or expander; a save is left to finish

        if (status != PlaylistStatus.SAVING)
        {
            // Cancel the loader

            if (loader != null)
            {
                // The loader is cancelled by setting its state directly, whereas the expander is
                // cancelled through its cancel method.
                if (loader.isRunning() || loader.isPending())
                {
                    loader.state = Playlist.Loader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel the expander
        if (expander != null)
        {
            // Unlike the loader, the expander is cancelled whatever the current status is.
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the limit defaults to 1000*60*60*24 = 86,400,000 ms;
                // createLoadIntent always supplies 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hours
                // A null or empty filename skips loading and is reported as ERROR_LOADING with an
                // error broadcast.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, and any of the
                    // three signals wins, so a playlist that was read is dropped and
                    // CANCELLED_LOADING is broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is assigned before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // The status sent here is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;

                    // Each id defaults to 0 when absent; callers must supply all four, because
                    // expandPlaylist passes them straight to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save runs only when the flag is true and the filename is not the empty
                    // string.
                    boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expanded;
                    // A cancel that arrived before this point returns without creating an
                    // expander, and reports the playlist id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                        return;
                    }
                    else
                    {
                        expanded = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    // The id captured before expanding is reported, because expanded may be null
                    // when the expand was cancelled.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expanded != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // This is called before currentPlaylist is replaced and before the
                            // expanded broadcast goes out.
                            AudioService.expandPlaylistItems(expanded);

                            if (expanded != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // As in the load path, currentPlaylist is replaced before
                                // broadcasting so receivers read the expanded playlist.
                                currentPlaylist = expanded;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the expanded broadcast on the same worker
                            // thread, so the status moves on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpand)
                            {
                                savePlaylist(expanded, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is neither an id nor a filename to report, so
                    // the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent may still be busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handle ACTION_CANCEL immediately so processing stops as soon
        // as possible, rather than waiting for onHandleIntent.

        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                // Try to cancel the loader immediately
                if (loader != null)
                {
                    // The worker sees this through loader.isCancelled once load returns.
                    loader.state = Playlist.Loader.LoaderState.CANCELLED;
                }

                // Try to cancel the expander immediately
                if (expander != null)
                {
                    expander.cancel();
                }

                // The cancel intent is still passed to super below and queued, so it also reaches
                // onHandleIntent, which ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age check, and leaves the
     * outcome in status: FRESH, STALE, ERROR_LOADING or NOT_FOUND. After a cancelled load no
     * status is set here, so LOADING remains until the caller reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;

        // The new loader is stored in the field before load starts, so a concurrent cancel can
        // reach it.
        loader = new Playlist.Loader();
        if (loader != null)
        {
            try
            {
                // Load the file with a timestamp no older than maxAgeMillisecs
                long queryTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // queryTime is taken before load, so the time the load takes does not add to
                    // the age. For example, with a limit of 86,400,000 ms and a timestamp
                    // 90,000,000 ms before queryTime, the age of 90,000,000 is over the limit, so
                    // the result is STALE and null is returned.
                    long itemAgeMillisecs = queryTime - loader.timestamp;
                    // A limit of zero or less accepts any timestamp; otherwise a timestamp later
                    // than queryTime, which gives a negative age, is rejected as stale.
                    if (maxAgeMillisecs <= 0 || (itemAgeMillisecs >= 0 && itemAgeMillisecs <= maxAgeMillisecs))
                    {
                        // Get the loaded result as a Playlist object
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is handed to AudioService.
                        AudioService.applyPlaylist(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException iex)
            {
                iex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private Playlist expandPlaylist(Playlist source, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
    {
        Playlist result = null;

        if (source != null)
        {
            Resources resources = getResources();
            if (resources != null)
            {
                expander = new Playlist.Builder(source.id, source.name);
                if (expander != null)
                {
                    String[] fileList = resources.getStringArray(filesResId);
                    String[] titleList = resources.getStringArray(titlesResId);
                    String[] descriptionList = resources.getStringArray(descriptionsResId);
                    String[] trackTypeList = resources.getStringArray(trackTypesResId);

                    Playlist.Builder builder = expander;
                    builder.description = source.description;
                    builder.copyright = source.copyright;
                    builder.author = source.author;
                    builder.artworkUrl = source.artworkUrl;

                    result = builder.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
                }
            }
        }

        return result;
    }

    /**
     * Wraps the playlist in a new Loader, which replaces the loader field, and writes it to
     * filename. On success it sets SAVED, broadcasts, and returns. A null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING plus an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Write the playlist to the given file
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException iex)
            {
                iex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS is taken from the status field at send time, so callers set the status before
     * calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // The names Audio483674 uses for the methods above.
    public static String getPrefix() { return getActionPrefix(); }
}
