/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * driven by LOAD, EXPAND and SAVE actions, while CANCEL is caught earlier in onStartCommand on the
 * main thread. Each step records a PlaylistStatus both in a field and in a private
 * SharedPreferences file, so other components can poll progress through readStatus and its helpers
 * without binding. Results go out as local broadcasts and through AudioService callbacks. The
 * static loadedPlaylist links the steps: LOAD and EXPAND replace it, while EXPAND and SAVE read
 * it, so EXPAND or SAVE find nothing unless a load or setLoadedPlaylist came first.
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

public class Audio610006_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status set. setStatus keeps it in step with the persisted value,
     * and the error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Audio610006_PlaylistManager()
    {
        // IntentService uses this string to name its worker thread.
        super("Audio610006_PlaylistManager");
    }

    static Intent createLoadIntent(final Context c, final String intentFilename)
    {
        // Explicit intent aimed at this service. The MAX_AGE extra of 0 turns off the age check in
        // loadPlaylist; leaving the extra out instead gives the one-day default read in
        // onHandleIntent.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.action.LOAD", null, c, Audio610006_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", intentFilename);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    private Playlist loadPlaylist(final String intentFilename, long maxAgeMillisecs)
    {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {

            try
            {
                // Taken before the load, so the age is measured from when loading began.
                final long currentMillisecs = System.currentTimeMillis();
                loader.load(this, intentFilename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long fileAgeMillisecs = currentMillisecs - loader.timestamp;
                    // Age check runs only for a positive limit. Example: a limit of 86400000 and a
                    // file saved 90000000 ms earlier give an age above the limit, so it is STALE.
                    // A timestamp later than now gives a negative age and is STALE too. Either way
                    // the method returns null.
                    if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs))
                    {
                        // Saved copy is older than the allowed age
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        loadedPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the new playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported apart from other read errors, and the result stays
                // null.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;

        final SharedPreferences statusPrefs = cw.getSharedPreferences("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS"))
        {
            // The stored string must be a PlaylistStatus constant name, since valueOf throws
            // otherwise. persistStatus only ever writes name().
            rc = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return rc;
    }

    /**
     * The common start of this class's action and broadcast strings; the extra keys and the
     * preference file name don't end with this dot.
     */
    public static String getPrefix() { return "com.mivorio.dev805483.app912635.Audio610006.PlaylistManager."; }

    static void setLoadedPlaylist(final Playlist p)
    {
        loadedPlaylist = p;
    }

    private void savePlaylist(Playlist p, final String intentFilename)
    {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
        // below.
        if (p != null && intentFilename != null && !"".equals(intentFilename))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(p);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, intentFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(intentFilename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached both for invalid input and after an IOException, because the success path
        // returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(intentFilename, null);
    }

    private void setStatus(PlaylistStatus value)
    {
        status = value;
        // The field is set before the write, so a broadcast sent right after a setStatus call
        // carries the new value.
        persistStatus("STATUS", value);
    }

    private void broadcastPlaylistSaved(final String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", fileName);
        // LocalBroadcastManager delivers only inside this process. broadcastManager is set in
        // onCreate, which runs before any intent is handled.
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences statusPrefs = getSharedPreferences("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null)
        {
            final SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
            if (statusPrefsEditor != null)
            {
                statusPrefsEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                statusPrefsEditor.commit();
            }
        }
    }

    private void broadcastError(final String fileName, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whichever status was set just before, so callers must call setStatus first.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These three helpers read the persisted status, so they reflect the last setStatus of any
     * instance, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING, the loader is left alone so a save in progress is not marked cancelled.
        // The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any work, so pollers see it while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String intentFilename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                // Falls back to one day only when the extra is absent.
                final long maxAge = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (intentFilename != null && !"".equals(intentFilename))
                {
                    final Playlist loaded = loadPlaylist(intentFilename, maxAge);
                    // Checked after loading returns, so a CANCEL that arrives mid-load wins over
                    // any result loadPlaylist produced.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(intentFilename, null);
                    }
                    else
                    {
                        if (loaded != null)
                        {
                            Intent loadedIntent = null;
                            if (loaded != null)
                            {
                                loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before listeners get
                                // PLAYLIST_LOADED, so a receiver calling getLoadedPlaylist sees
                                // the new one.
                                loadedPlaylist = loaded;
                                loadedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", intentFilename);
                                loadedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else
                        {
                            // A null result is still announced, with the status loadPlaylist left,
                            // such as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
                            loadedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", intentFilename);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(intentFilename, null);
                }
            }
            else if ("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loaded = null;
                Playlist toBeLoaded = null;
                boolean saveAfterExpanding = false;

                // Snapshot of the static playlist, so a setLoadedPlaylist call during expansion
                // doesn't change what is expanded.
                Playlist p = loadedPlaylist;

                if (p != null)
                {
                    loaded = p;
                    final String loadedPlaylistId = loaded.id;
                    // Each of these ids must name a string-array resource. getStringArray throws
                    // Resources.NotFoundException for any id that doesn't, including the default
                    // 0.
                    final int filesArrayResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int namesArrayResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String intentFilename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                    // A null filename still sets the flag; savePlaylist then does its own null and
                    // empty check.
                    if (!"".equals(intentFilename) && intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    {
                        saveAfterExpanding = true;
                    }

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    }
                    else
                    {
                        if (loaded != null)
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                // The new expander gets the id and title of the current playlist,
                                // and the lines below copy its artist, artwork, album and genre.
                                expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);

                                if (expander != null)
                                {
                                    final String[] urlDomains = resources.getStringArray(filesArrayResId);
                                    final String[] filePaths = resources.getStringArray(namesArrayResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                                    expander.artist = loaded.artist;
                                    expander.artworkUrl = loaded.artworkUrl;
                                    expander.album = loaded.album;
                                    expander.genre = loaded.genre;

                                    // The four arrays are passed in the order files, titles,
                                    // descriptions, track types, matching the extras read above.
                                    toBeLoaded = expander.expand(urlDomains, filePaths, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation during expand takes precedence over any built result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                    }
                    else if (toBeLoaded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(toBeLoaded);

                        Intent loadedIntent = null;
                        if (toBeLoaded != null)
                        {
                            loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before
                            // PLAYLIST_EXPANDED goes out, and before any save below, which
                            // therefore writes this expanded version.
                            loadedPlaylist = toBeLoaded;
                            loadedIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", toBeLoaded.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }

                        // Saving runs only after EXPANDED has been broadcast, so listeners see
                        // EXPANDED and then SAVING, followed by SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(toBeLoaded, intentFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load, expand or setLoadedPlaylist left here; null ends
                // in ERROR_SAVING.
                Playlist loaded = loadedPlaylist;

                final String intentFilename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
                savePlaylist(loaded, intentFilename);
            }
            else if ("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.action.CANCEL".equals(action))
            {
                // Nothing to do here; onStartCommand handles cancelling.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Runs on the main thread as soon as CANCEL is sent, instead of waiting behind the
            // work already queued for onHandleIntent. It sets the flag, marks the loader cancelled
            // and cancels the expander, then stops the service.
            if ("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued, which is why
        // onHandleIntent has an empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    // The names Audio610006 uses for the methods above.
    static Intent getLoadIntent(Context context, String filename) { return createLoadIntent(context, filename); }
    /**
     * Returns the persisted status, so it works without a running service instance.
     */
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
}
