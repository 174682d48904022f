/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in both a
 * volatile field and a private preference, so other components can poll it through the static
 * helpers. A load reads a file through Playlist.PlaylistLoader. A successful load or expansion is
 * stored in the static loadedPlaylist, which an expand request rebuilds with tracks from
 * string-array resources and may then save. Cancel requests arrive on the main thread and set
 * flags that the worker checks around each load or build.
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

// This class is used to load and expand playlists on a background thread so they don't block the
// UI thread.
public class Audio483715_PlaylistManager extends IntentService
{
    /**
     * The framework creates the service through this no-argument constructor, and the string
     * passed to super names the worker thread.
     */
    public Audio483715_PlaylistManager()
    {
        super("Audio483715_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a saved file of any age is accepted; the action string equals ACTION_LOAD.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
            "com.mivorio.dev805483.app912635.Audio483715.PlaylistManager.action.LOAD",
            null, context, Audio483715_PlaylistManager.class);

        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return intent;
    }

    /**
     * Returns the playlist last stored by setLoadedPlaylist or by a successful load or expand
     * broadcast, and null until one of those happens.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Status is read from the shared preferences, so this works from any component that has no
     * reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when no status has been written yet; the stored value is an enum name
     * written by saveStatusPref.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_PREF))
        {
            status = PlaylistStatus.valueOf(
                prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static public String getPrefix()
    {
        return PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * The broadcast manager must exist before onHandleIntent runs, since every outcome is reported
     * through it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker thread, so a cancel
     * request only flips the volatile flags that the worker checks. Every intent, cancel included,
     * is still handed to super, which queues it; onHandleIntent has no cancel branch, so a queued
     * cancel does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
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
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * While saving, the loader field holds the writer created in savePlaylist, so only a running
     * or pending load is marked cancelled here.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isRunning() || loader.isPending())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Each branch sets its status first, so getStatus reflects the work in progress before any
     * result is known.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra the limit is 86400000 ms, 24 hours; createLoadIntent always
                // passes 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(
                    MAX_AGE_MILLISECS_EXTRA,
                    86400000L);

                if (filename != null && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation comes from three sources: the flag set by a cancel request, and
                    // the cancelled state of the loader or of a builder left over from an earlier
                    // request.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && 
                        (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            broadcastStatus(ACTION_PLAYLIST_LOADED, filename, playlist);
                        }
                        else
                        {
                            // The not-loaded broadcast carries the status that loadPlaylist left,
                            // such as NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell
                            // why.
                            broadcastStatus(ACTION_PLAYLIST_NOT_LOADED, filename, null);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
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
                
                // Expansion works from the playlist already held in the static field, so a load or
                // setLoadedPlaylist must come first; otherwise ERROR_EXPANDING is broadcast with
                // no id.
                Playlist playlist = loadedPlaylist;
                
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    
                    Playlist expandedPlaylist = null;
                    
                    Resources resources = null;
                    
                    // Each id defaults to 0 when its extra is absent; the four ids name the
                    // string-array resources read below.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    
                    boolean shouldSavePlaylist = false;
                    
                    // Only an empty filename turns saving off here; savePlaylist checks the
                    // filename again and reports ERROR_SAVING for null or empty.
                    if (!"".equals(filename))
                    {
                        shouldSavePlaylist = 
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    }
    
                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        
                        expandedPlaylist = null;
                        return;
                    }
                    else if (playlist != null && (resources = getResources()) != null)
                    {
                        // The builder starts from the loaded playlist's id and title; its artist,
                        // artwork URL, album and genre are copied across before the tracks are
                        // added.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    
                        if (expander != null)
                        {
                            Playlist pl = playlist;
                            
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    
                            expander.artist = pl.artist;
                            expander.artworkUrl = pl.artworkUrl;
                            expander.album = pl.album;
                            expander.genre = pl.genre;
                        
                            expandedPlaylist = 
                                expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }
                    
                    // The builder's cancelled state takes precedence over a built result, so a
                    // cancel during addTracks reports CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService is told first; broadcastStatus then replaces loadedPlaylist
                        // with the expanded playlist before receivers hear of it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
    
                        broadcastStatus(ACTION_PLAYLIST_EXPANDED, null, expandedPlaylist);
                        
                        // Saving runs after the expanded broadcast, so receivers get EXPANDED
                        // first and then a separate saved or error broadcast.
                        if (shouldSavePlaylist)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is currently held; savePlaylist reports ERROR_SAVING
                // when none is loaded or when the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(FILENAME_EXTRA);

                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns the playlist only when the file loads without cancellation or failure and is young
     * enough; otherwise it returns null and leaves the reason in status. A cancelled or failed
     * load that throws nothing leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from the moment the
                // request began.
                long now = System.currentTimeMillis();
        
                loader.load(this, filename);
        
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long reloadAge = now - loader.savedTime;
        
                    // Example: with a max age of 86400000 and a file saved 90000000 ms before now,
                    // reloadAge is 90000000, which is above the limit, so the status becomes STALE
                    // and null is returned. A saved time in the future gives a negative age and
                    // also counts as stale. A max age of 0 or less skips the check.
                    if (maxAgeMillisecs > 0 && 
                        (reloadAge < 0 || reloadAge > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
        
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService receives the playlist here, before onHandleIntent
                        // broadcasts it and broadcastStatus stores it as loadedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist, and onDestroy leaves that loader
     * alone while status is SAVING. Success broadcasts the saved filename. Every other path,
     * including a null playlist, an empty filename or a thrown IOException, ends in ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
    
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saved = true;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Keeps the field and the preference in step: the field feeds the status extra of later
     * broadcasts, and the preference serves getStatus in other components.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        saveStatusPref(STATUS_PREF, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes before returning, so the stored status is already current when the
                // broadcast that follows is received.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatus(String broadcastAction, String filename, Playlist playlist)
    {
        Intent intent = new Intent();
    
        intent.setAction(broadcastAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Compared by reference, which matches because callers pass this constant itself; only the
        // not-loaded broadcast carries a status.
        if (broadcastAction == ACTION_PLAYLIST_NOT_LOADED)
        {
            intent.putExtra(STATUS_EXTRA, status.name());
        }

        if (filename != null)
        {
            intent.putExtra(FILENAME_EXTRA, filename);
        }

        // Storing the playlist here is what makes a successful load or expansion visible through
        // getLoadedPlaylist.
        if (playlist != null)
        {
            loadedPlaylist = playlist;
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(PLAYLIST_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (status != null)
		{
			intent.putExtra(STATUS_EXTRA, status.name());
		}

        if (filename != null)
        {
            intent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also returned by getPrefix; every action and broadcast name below starts with it.
     */
    private static final String PLAYLIST_MANAGER_PREFIX =
            "com.mivorio.dev805483.app912635.Audio483715.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.";

    public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";

    public static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";

    private static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER_PREFIX +
        "broadcast.PLAYLIST_LOADED";
    
    private static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER_PREFIX +
        "broadcast.PLAYLIST_SAVED";
    
    private static final String ACTION_PLAYLIST_LOADED = PLAYLIST_LOADED_BROADCAST;

    private static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER_PREFIX +
        "broadcast.PLAYLIST_EXPANDED";
    
    private static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_EXPANDED_BROADCAST;

    private static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_PREFIX +
        "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_NOT_LOADED_BROADCAST;

    private static final String PLAYLIST_ERROR_BROADCAST = PLAYLIST_MANAGER_PREFIX +
        "broadcast.ERROR";
    
    public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

    public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    
    public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    
    public static final String TITLES_RES_ID_EXTRA = 
        EXTRA_PREFIX + "TITLES_RES_ID";
    
    public static final String DESCRIPTIONS_RES_ID_EXTRA = 
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    public static final String TRACK_TYPES_RES_ID_EXTRA = 
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    public static final String SAVE_AFTER_EXPANDING_EXTRA = 
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";

    private static final String PREFS =
            "com.mivorio.dev805483.app912635.Audio483715.PlaylistManager";

    private static final String STATUS_PREF = "STATUS";

    /**
     * Fields written on the worker thread and read by onStartCommand or onDestroy on the main
     * thread are volatile, so each side sees the other's latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and not cleared in this class, so any later request handled by
     * the same service instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, which savePlaylist also uses for writing; cancel requests and
     * onDestroy act on whatever it holds.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Static, so it outlives each service instance and is shared with callers in the same process.
     */
    private static Playlist loadedPlaylist;
    
    private LocalBroadcastManager broadcastManager;

	// The names Audio483715 uses for the methods above.
	static Intent buildLoadIntent(Context context, String filename) { return createLoadIntent(context, filename); }
	static Playlist getPlaylist() { return getLoadedPlaylist(); }
	/**
	 * isLoading also answers true during expansion, and isSaved answers true while saving or
	 * expanding, not after a save has finished.
	 */
	static boolean isLoading(ContextWrapper context) { return isLoadingOrExpanding(context); }
	static boolean isSaved(ContextWrapper context) { return isSavingOrExpanding(context); }
	static void setPlaylist(Playlist playlist) { setLoadedPlaylist(playlist); }
}
