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
 * Loads, expands and saves {@link Playlist}s on a worker thread, and broadcasts the results via a local broadcast.
 * Interested Activities can register a BroadcastReceiver to receive the results.
 */
public class Audio483726_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Cached loaded {@link Playlist}. The static field is preserved while the process is alive.
     */
    private static Playlist loadedPlaylist;
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    /**
     * Caches the specified playlist in the static field {@link #loadedPlaylist} so that components running in the same
     * process can reuse it.
     *
     * @param 		loadedPlaylist	the playlist to cache
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio483726_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private Playlist.PlaylistLoader playlistStore; 	// loads and saves Playlists
    private Playlist.PlaylistBuilder playlistExpander; // expands the loaded playlist
    /** {@code true} once a cancel request has been received; no further loading or expanding is done. */
    private volatile boolean cancelled;

    // current status; it is also persisted in the shared preferences so that other components can query it
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Gets the persisted status from the shared preferences of a {@link ContextWrapper}.
     * @param context 	the context to load the SharedPreferences
     * @return			the stored status, or {@code PlaylistStatus.UNKNOWN} if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must name the same preferences file as saveStatusPref(); otherwise this reads a status
        // that setStatus() never writes.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev805483.app912635.Audio483726.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // The stored string must be the exact name of a PlaylistStatus constant, because
            // valueOf() throws IllegalArgumentException for any other text.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));	
        } 
        return status;
    }
    /** {@code true} if the {@link Playlist} is loading or expanding.
     * @param 		context the {@link ContextWrapper} whose shared preferences hold the status
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // This reads the persisted value, not the in-memory field, so it works from other
        // components even when no service instance exists.
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    /** {@code true} if the {@link Playlist} is currently expanding.
     * @param 		context the {@link ContextWrapper} whose shared preferences hold the status
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    /** {@code true} if the {@link Playlist} is currently saving or expanding.
     * @param 		context the {@link ContextWrapper} whose shared preferences hold the status
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /** The prefix of the actions handled and broadcast by this service */
    public static String getActionPrefix() {
        return "com.mivorio.dev805483.app912635.Audio483726.PlaylistManager.";
    }

    /**
     * A null playlist, or a null or empty file name, ends in ERROR_SAVING plus an error broadcast;
     * the file name in that broadcast may be null.
     */
    private void savePlaylist(Playlist $p, String $saveFileName) {
        if (($p == null) || ($saveFileName == null) || ("".equals($saveFileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError($saveFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader($p);
        if (playlistStore == null) {
            return;
        }

        try {				
            playlistStore.save(this, $saveFileName);		
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved($saveFileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError($saveFileName, null);
        }
    }

    /**
     * Returns null when cancelled, on error, when stale, when not found, or on an IOException. If
     * open() reports cancel or error, the status stays LOADING.
     */
    private Playlist loadPlaylist(String $addr, long maxAge) {
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }

        try {
            // check when last modified first
            long now = System.currentTimeMillis();
            playlistStore.open(this, $addr);
            if ((playlistStore.isCancelled()) || (playlistStore.hasError())) return null;

            // if too old, mark it as stale and exit
            long tlm = (now - playlistStore.lastModified);		
            // maxAge 0 or less turns the age check off. With maxAge 86400000 and a file changed 25
            // hours ago, tlm is 90000000, so the playlist is STALE. A lastModified in the future
            // gives a negative tlm and is also treated as stale.
            if ((maxAge > 0) && ((tlm < 0) || (tlm > maxAge))) {
                setStatus(PlaylistStatus.STALE);	           		
                return null;
            }

            // load and return the playlist            
            Playlist p = playlistStore.load(this);
            setStatus(PlaylistStatus.FRESH);
            
            // Reached only after a fresh, successful load.
            AudioService.cacheLoadedPlaylist(p);
            return p;

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);		           								
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void broadcastError(String $filename, String $playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers must call setStatus() before
        // broadcastError().
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
        if ($filename != null) {
            intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", $filename);
        }
        if ($playlistId != null) {
            intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", $playlistId);
        }
        broadcastManager.sendBroadcast(intent);		
    }

    private void broadcastPlaylistSaved(String $filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", $filename);

        broadcastManager.sendBroadcast(intent);		
    }

    static Intent createLoadIntent(Context $context, String $addr) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, $context, Audio483726_PlaylistManager.class);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", $addr);
        // A max age of 0 disables the staleness check. The one-day default in onHandleIntent
        // applies only when this extra is missing.
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return i;
    }

    public Audio483726_PlaylistManager() {
        super("Audio483726_PlaylistManager");	// name of this service
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.Audio483726.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so other components see the new status once
                // setStatus() returns.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Volatile, because onDestroy() reads it on the main thread while onHandleIntent() writes
        // it on the worker thread.
        status = newStatus;	// save in memory version for fast retrieval within this Service
        saveStatusPref("STATUS", status);	// save it to device preferences; this can be expensive
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any running load (unless the playlist is being saved) and any running expansion

        if (status != PlaylistStatus.SAVING) {

            if ((playlistStore != null) && ((playlistStore.isLoading()) || (playlistStore.isSaving()))) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && ((playlistExpander.isStarted()) || (playlistExpander.isExpanding()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {    	
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // IntentService runs this on one worker thread, one intent at a time, in arrival order.
        if ((getActionPrefix() + "action.LOAD").equals(action)) {

            // Set before the address is checked, so an empty address moves LOADING to
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String addr = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");												
            long maxAge = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);		// one day
            // load the playlist
            if ((addr == null) || ("".equals(addr))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(addr, null);
                return;
            }

            Playlist p = loadPlaylist(addr, maxAge);
            // check for cancellation AFTER loading
            if ((cancelled) || ((playlistStore != null) && (playlistStore.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(addr, null);
                return;
            }
            if (p != null) {
                if (p != null) {
                    Intent transportIntent = new Intent();
                    transportIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    transportIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Assigned before the broadcast, so receivers that call getLoadedPlaylist()
                    // get the new playlist.
                    loadedPlaylist = p;
                    transportIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", addr);
                    transportIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", p.id);

                    broadcastManager.sendBroadcast(transportIntent);	                		
                }
            } else {
                Intent transportIntent = new Intent();
                transportIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                transportIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart. LOADING means
                // open() reported cancel or error.
                transportIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
                transportIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", addr);

                broadcastManager.sendBroadcast(transportIntent);	                										
            }

        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist p = null;
            // Expansion needs a playlist already loaded in this process; otherwise it fails with
            // ERROR_EXPANDING.
            Playlist pl = loadedPlaylist;

            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String id = pl.id;	// 	save this in case of error before playlist is assigned/created
            // All four resource ids must be supplied. getStringArray() throws
            // Resources.NotFoundException for the default of 0.
            int filesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String saveFileName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");    	    	
            // A null file name passes the empty-string test. savePlaylist() then reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = ((!"".equals(saveFileName)) && intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            // check for cancellation before expanding
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);        			
                return;
            } else {

                Resources res = getResources();
                if (res != null) {

                    // expand any nested sub-playlists within the playlist
                    playlistExpander = new Playlist.PlaylistBuilder(pl.id, pl.title);
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        playlistExpander.description = pl.description;
                        playlistExpander.imageUrl = pl.imageUrl;
                        playlistExpander.author = pl.author;
                        playlistExpander.link = pl.link;

                        // the status stays EXPANDING until build() has completed
                        p = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // check for cancellation AFTER expanding; this could be requested by the main UI thread via onStartCommand or onDestroy. 
            if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            if (p != null) {
                setStatus(PlaylistStatus.EXPANDED);
                
                // hand the expanded playlist to the AudioService
                AudioService.cacheUnexpandedPlaylist(p);
                
                if (p != null) {
                    Intent transportIntent = new Intent();
                    transportIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    transportIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // From here on loadedPlaylist holds the expanded playlist, so a later SAVE or
                    // EXPAND works on that.
                    loadedPlaylist = p;
                    transportIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", p.id);

                    broadcastManager.sendBroadcast(transportIntent);	                		
                }

                if (saveAfterExpanding) {
                    // The save runs after the expanded broadcast, so the status goes EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(p, saveFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);    
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // May be null if nothing was loaded; savePlaylist() then reports ERROR_SAVING.
            Playlist pl = loadedPlaylist;		        		
            String saveFileName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
            savePlaylist(pl, saveFileName);	        	

        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    // cancellation is handled here, on the main thread, so that a running load or expansion
    // in onHandleIntent can be stopped
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered. This lets it flag an earlier
        // intent that onHandleIntent() is still working on.
        if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued here and reaches onHandleIntent(), where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
