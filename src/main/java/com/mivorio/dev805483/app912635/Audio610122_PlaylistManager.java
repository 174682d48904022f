/*
 * Runs playlist loading, saving and expansion on an IntentService worker thread. Each step's
 * PlaylistStatus goes both into a volatile field and into private SharedPreferences, so the static
 * getStatus, isLoading, isExpanding and isSaving can report progress to any ContextWrapper.
 * onHandleIntent dispatches on the intent action, and results go out as local broadcasts carrying
 * a filename, a playlist id or a status name. The static currentPlaylist is shared with
 * activities: save and expand read it, and a successful load or expansion replaces it. A cancel
 * intent is handled early in onStartCommand, which flags the active loader and builder and stops
 * the service; onHandleIntent checks those flags after its long steps.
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
 * Handles asynchronous management of playlists.
 */
public class Audio610122_PlaylistManager extends IntentService {

    /**
     * Request actions and broadcast actions both start with this prefix, and getActionPrefix
     * exposes it so receivers can match the broadcasts.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio610122.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the private preferences file that holds the latest status under STATUS_KEY;
     * setStatus writes it and getStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio610122.PlaylistManager";

    /**
     * Used only when a load intent has no max-age extra: 24*60*60*1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;     // 1 day

    private static final String STATUS_KEY = "STATUS";

    private static final String EXTRA_PREFIX =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Every broadcast below goes through LocalBroadcastManager with CATEGORY_DEFAULT, so it
     * reaches only receivers registered in this app process.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =  BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =  BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
 
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so that onStartCommand and onDestroy, on the main thread, see the loader or builder
     * the worker thread is using at that moment and can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set to true by a cancel intent and never reset in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    public Audio610122_PlaylistManager() {
        super("Audio610122_PlaylistManager");
    }

    /**
     * Gets the action prefix that is shared by the broadcast intents of <code>PlaylistManager</code>.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers depend on this manager, so no broadcast can be sent before
        // onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Creates an intent that loads the specified playlist filename.
     * 
     * @param context           the Context used to create the intent
     * @param playlistFilename  the filename of the playlist to load
     * @return                  an Intent that can be used to start the action.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio610122_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);              
        // A max age of 0 turns off the staleness check in loadPlaylist, so loads started from here
        // accept a stored playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
        
    
    /**
     * Gets the status of this service as saved in the preferences.
     * @return    the status of this service
     */
    static PlaylistStatus getStatus(ContextWrapper context){
    	// Stays UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if
    	// the stored string names no PlaylistStatus constant.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = context.getSharedPreferences(
           PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(STATUS_KEY)) {
    			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, status.name()));
    		}
    	}
    	return status;
    }
    
    /**
     * Tests whether the service is loading a playlist to the cache,
     * or expanding a cached playlist.
     *  
     * @return      <code>true</code> if a playlist is loading, <code>false</code> otherwise.
     */
    static boolean isLoading(ContextWrapper context){
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts here and in isSaving, so during an expansion isLoading and isSaving are
    	// both true.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Tests whether the service is expanding a playlist.
     *  
     * @return      <code>true</code> if a playlist is expanding, <code>false</code> otherwise.
     */
    static boolean isExpanding(ContextWrapper context){
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Tests whether the service is saving a playlist, or expanding one that may be saved afterwards.
     *  
     * @return      <code>true</code> if a playlist is being saved, <code>false</code> otherwise.
     */
    static boolean isSaving(ContextWrapper context){
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Support for in-memory playlist sharing between activity and service.
     */
    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }
    
    /**
     * Support for in-memory playlist sharing between activity and service.
     */
    static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
    }
    
    @Override
    public void onDestroy(){
        // A running save is left alone so the file write can finish. Any other busy loader is
        // marked CANCELLED and a busy builder is cancelled, so work still on the worker thread can
        // stop early.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isExpanding() || builder.isBuilding())){
        	builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    	// Intents are handled here one at a time, in arrival order, on the single worker thread.
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename ends the load at once with ERROR_LOADING and an error
                // broadcast that has no filename extra.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(playlistFilename, null);
                	return;
                }
                
                Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                // Cancellation is tested after the load returns and before success is decided. A
                // playlist loaded while a cancel arrived is dropped and reported as
                // CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else if (playlist != null) {
                	if (playlist != null) {
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so a receiver that
                        // calls getCurrentPlaylist sees the new one.
                        currentPlaylist = playlist;
                		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		broadcastManager.sendBroadcast(broadcastIntent);
                	}
                } 
                else {
            		// A null result without cancellation lands here. EXTRA_STATUS carries whatever
            		// loadPlaylist left, for example STALE or NOT_FOUND, so receivers can tell the
            		// cases apart.
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            		broadcastManager.sendBroadcast(broadcastIntent);
                }
        	}

            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. savePlaylist reports ERROR_SAVING when it
                // is null or the filename is null or empty.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the shared playlist, so a load or setCurrentPlaylist has to
            	// come first. With none set, the outer else reports ERROR_EXPANDING with neither
            	// filename nor id.
            	Playlist expandablePlaylist = currentPlaylist;
                String expansionPlaylistId = null;
            	if (expandablePlaylist != null) {
                    expansionPlaylistId = expandablePlaylist.id;
	            	// Four string-array resource ids come from the extras, each defaulting to 0;
	            	// getStringArray is later called on every one of them.
	            	int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving afterwards needs the flag to be set and a filename that is not the
	            	// empty string. A null filename passes this test, and savePlaylist then
	            	// reports ERROR_SAVING.
	            	boolean savePlaylist = !"".equals(playlistFilename)
	            				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	Playlist expandedPlaylist = null;
	            	// If a cancel has already arrived, no builder is created and the original
	            	// playlist id is reported as cancelled.
	            	if (cancelled){
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, expandablePlaylist.id);
	                    return;
	            	}
	            	else {
                		if (expandablePlaylist != null){
                			Resources resources = getResources();
                			if (resources != null) {
	                			// The field gets a new builder before the slow expand call, so a
	                			// cancel from onStartCommand can reach it.
	                			builder = new Playlist.PlaylistBuilder(expandablePlaylist.id, expandablePlaylist.name);
	                			if (builder != null) {
	                				String[] files = resources.getStringArray(filesId);
	                				String[] titles = resources.getStringArray(titlesId);
	                				String[] descriptions = resources.getStringArray(descriptionsId);
	                				String[] trackTypes = resources.getStringArray(trackTypesId);
                                    // The builder starts from the current playlist's arrays. The
                                    // resource arrays are then passed to expand, and build returns
                                    // the new playlist.
                                    builder.files = expandablePlaylist.files;
                                    builder.titles = expandablePlaylist.titles;
                                    builder.descriptions = expandablePlaylist.descriptions;
                                    builder.trackTypes = expandablePlaylist.trackTypes;
	                				expandedPlaylist =
	                					builder.expand(files, titles, descriptions, trackTypes).build();
	                			}
                			}
                		}
	            	}

            		// A cancel during expand or build overrides any result and is reported as
            		// CANCELLED_EXPANDING with the original id.
            		if (builder != null && builder.isCancelled()) {
            			// cancelled
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, expansionPlaylistId);
	                	return;
            		}
	            	
                    if (expandedPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is told about the expanded playlist before any broadcast is
	                	// sent.
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
		                if (expandedPlaylist != null) {
	                		// notify any receivers
	                		Intent broadcastIntent = new Intent();
	                		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with a load, the shared playlist is replaced before receivers are
                            // notified.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                		broadcastManager.sendBroadcast(broadcastIntent);
		                }
                	
	                	// Receivers get PLAYLIST_EXPANDED before the playlist is saved.
		                if (savePlaylist){
		                	savePlaylist(expandedPlaylist, playlistFilename);
	                	}
                	}
	            	else {

	                	// A null result, for example when getResources returned null, is reported
	                	// as ERROR_EXPANDING with the original id.
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, expansionPlaylistId);
	                }
            	}
            	else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	            if (loader != null) {
	            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (builder != null) {
	            	builder.cancel();
	            }
	        	// Stopping the service leads to onDestroy, which repeats the cancel checks on the
	        	// loader and builder.
	        	stopSelf();
	        }
		}
    	return super.onStartCommand(intent, flags, startId);
	}
    
	/**
	 * Returns the playlist only if the load finished without cancellation or failure and the
	 * stored file is young enough. Otherwise it returns null, with the status set to STALE,
	 * NOT_FOUND or ERROR_LOADING, or left as LOADING when the loader was cancelled or failed
	 * without throwing.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.lastModified;
	                // Example: with maxAge 86,400,000 and lastModified 90,000,000 ms before now,
	                // age 90,000,000 > maxAge, so the status is STALE and no playlist is returned.
	                // A negative age, meaning lastModified is after now, is also stale. A maxAge
	                // of 0 or less skips the check.
	                if (maxAge > 0 && (age < 0 || age >  maxAge)){
	                	setStatus(PlaylistStatus.STALE);
	                }
	                else {
		                playlist = loader.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
	                	AudioService.onPlaylistLoaded(playlist);
	                }
                }
            }
            catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            finally {
                // errorStatus changes from UNKNOWN only in a catch, so this overrides the status
                // only after an exception. FileNotFoundException is caught before IOException
                // because it is a subclass of it.
                if (errorStatus != PlaylistStatus.UNKNOWN){
                    setStatus(errorStatus);
                }
            }
        }
        return playlist;
	}

    /**
     * Sets the status of this service and saves it to {@link SharedPreferences}.
     * 
     * @param status    the new status of this service
     */
    private  void setStatus(PlaylistStatus status){
        // The field is set first so the in-memory status matches before the preference write
        // happens.
        this.status = status;
        saveStatusPref(STATUS_KEY, status);
    }

    /**
     * Saves a status to the "Audio610122.PlaylistManager" {@link SharedPreferences}.
     * @param key the status key
     * @param status the status value
     */
    private void saveStatusPref(String key, PlaylistStatus status){
    	SharedPreferences prefs = getSharedPreferences(
           PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
        		// commit writes synchronously, so a getStatus call made after setStatus returns
        		// already sees the new value.
        		editor.commit();
    		}
    	}
	}

	/**
	 * On success this sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Replacing the loader while the status is SAVING means onDestroy leaves this write
        	// running.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
        	}
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status name comes from the field, so callers set the status before calling this. The
	 * filename and id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
