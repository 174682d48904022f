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
 * Manages all asynchronous actions related to the playlist such as loading, expanding and saving.<br>
 * <br>
 * This {@link IntentService} executes playlist work-requests off the Applications main thread. The work
 * requests are specified using Intents and are submitted to the IntentService via the {@link
 * android.content.Context#startService(Intent)} method.<br>
 * <br>
 * Any work-requests that are received while the IntentService is already busy servicing a request are
 * queued and processed in sequence. All results are sent using the
 * {@link LocalBroadcastManager}.<br>
 * <br>
 * Receivers can be regsitered for the following broadcasted actions;
 * <ul>
 * <li><code>ACTION_PLAYLIST_LOADED</code> {@value #ACTION_PLAYLIST_LOADED}</li>
 * <li><code>ACTION_PLAYLIST_NOT_LOADED</code> (#ACTION_PLAYLIST_NOT_LOADED}</li>
 * <li><code>ACTION_PLAYLIST_SAVED</code> (#ACTION_PLAYLIST_SAVED}</li>
 * <li><code>ACTION_ERROR</code> {@value #ACTION_ERROR}</li>
 * </ul>
 */
public class Podcast_1626919756_c1a6b22bb7_PlaylistManager extends IntentService {
	
	/*
	 * Keys used in the shared preferences to hold various values.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	/*
	 * State of the current load, save and expand operations
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Written on the worker thread and read from the main thread in onStartCommand and onDestroy,
	 * so these fields are volatile to keep both threads in sync.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/*
	 * Keep hold of current playlist 
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Keys for packing data into the Intent extras
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

    /** Name of the shared preferences holding the status */
    static final String PREF_NAME = "com.mivorio.dev805483.app912635.Podcast_1626919756_c1a6b22bb7.PlaylistManager";
    /** 
     * actions that instruct the playlist manager what to do, broadcasters set the Intents action to one of these
     * values to indicate what they want the playlist manager to do. 
     */
    public static String getActionPrefix() {
    	return PREF_NAME + ".";
    };
    
    /**
     * Every action shares the PREF_NAME prefix, e.g. ACTION_LOAD is PREF_NAME + ".action.LOAD".
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";


	/**
	 * This method should be used to create the Intent which should be used to start the IntentService to
	 * load a playlist of the given name.<br>
	 * <br>
	 * All broadcasts are sent using the {@link LocalBroadcastManager} so only receivers within the
	 * Application will receive them and so only Intents relating to this receiver and action need be set.
	 * 
	 * @param context The context from which the load is requested.
	 * @param filename The name of the playlist file to load.
	 * @return An Intent set-up to request the load. The caller will use the
	 *         {@link Context#startService(Intent)} method to pass this Intent to an existing
	 *         IntentService or to instruct Android to create a new IntentService to execute it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        // The explicit component routes the intent to this service whatever its action string.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1626919756_c1a6b22bb7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // no maximum age, the loaded file is never treated as stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	public Podcast_1626919756_c1a6b22bb7_PlaylistManager() {
        super("Podcast_1626919756_c1a6b22bb7_PlaylistManager");
    }
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// Cancel is handled here, on the main thread, because onHandleIntent would only see it
    	// after the running request finished. Once set, the flag stays set for this service
    	// instance, so queued loads and expands then report cancellation.
    	if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if(loader != null) {
    			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    		}
    		if(expander != null) {
    			expander.cancel();
    		}
			stopSelf();
    	}
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// A loader in use for saving is not cancelled, so a save in progress runs to completion.
    	if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()) ) {
    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	if(expander != null && (expander.isStarted() || expander.isRunning()) ) {
    		expander.cancel();
    	}

    	super.onDestroy();
    }
    

    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service, as appropriate.
     * 
     * @param intent describing the work to start
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	// IntentService may deliver a null intent, which is ignored.
    	if (intent != null) {
    		String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		long maxAgeMillisecs =
        				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        		if(filename != null && !"".equals(filename)) {
        			Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
        			// Cancellation is checked before the result because a cancelled load returns
        			// null and would otherwise be reported as not loaded.
        			if(cancelled || (loader != null && loader.isCancelled()) ||
        					(expander != null && expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			} else {
        				if(pl != null) {
        					broadcastPlaylistLoaded(pl, filename);
        				} else {
        					// No playlist without cancellation; EXTRA_STATUS carries the reason
        					// set by loadPlaylist, such as STALE or NOT_FOUND.
        					String broadcastType = ACTION_PLAYLIST_NOT_LOADED;
            				Intent result = new Intent();
            				result.setAction(broadcastType);
            				result.addCategory(Intent.CATEGORY_DEFAULT);
            				result.putExtra(EXTRA_STATUS, status.name());
            				result.putExtra(EXTRA_FILENAME, filename);
            				broadcastManager.sendBroadcast(result);        				
        				}
        			}
        		} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
        	} else if(ACTION_EXPAND.equals(action)) {
        		
        		// The status is set before any early return, so isExpanding reports the expansion
        		// while it runs.
        		setStatus(PlaylistStatus.EXPANDING);		// set the status first

        		Playlist playlist = currentPlaylist;
        		if(playlist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
	        		
        		String playlistId = playlist.id;
        		// A missing id defaults to 0, which is no valid resource, so getStringArray would
        		// throw; callers must supply all four ids.
        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Saving needs the flag and a non-empty name; a null name passes this check but
        		// savePlaylist then reports ERROR_SAVING.
        		boolean saveAfterExpanding =
        				!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		Playlist expanded = null;
        		
        		if(cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlist.id);
        			return;
        		} else if(playlist != null) {
        			Resources res = getResources();
        			if(res != null) {
        				// Kept in the field so onStartCommand and onDestroy can cancel it.
        				expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
        				if(expander != null) {
                			String[] names = res.getStringArray(filesResId);
                			String[] titles = res.getStringArray(titlesResId);
                			String[] descriptions = res.getStringArray(descriptionsResId);
                			String[] trackTypes = res.getStringArray(trackTypesResId);
                			// Source settings are copied so the expanded playlist keeps those of
                			// the original.
                			expander.sourceFolder = playlist.sourceFolder;
                			expander.sourceType = playlist.sourceType;
                			expander.trackFileExtension = playlist.trackFileExtension;
                			expander.duration = playlist.duration;
                			expanded = expander.addTrackItems(names, titles, descriptions, trackTypes).build();
        				}
        			}
        		}
        		// Cancellation takes precedence over any built result.
        		if(expander != null && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        		} else if(expanded != null) {
        			setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(expanded);
            		// This also makes the expanded playlist current, before it is saved.
            		broadcastPlaylistExpanded(expanded);
            		if(saveAfterExpanding) {
            			savePlaylist(expanded, filename);
            		}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        		}
        	} else if(ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		// Saves whatever is current at this moment; a null playlist ends in ERROR_SAVING.
        		Playlist playlist = currentPlaylist;
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist, filename);
        	} else if(ACTION_CANCEL.equals(action)) {
        		// cancelling is handled in onStartCommand
        	}
        }
    }

    /**
     * Load a playlist from the given file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist result = null;
   		PlaylistStatus failStatus = null;
    	loader = new Playlist.PlaylistLoader();
    	if(loader != null) {
	   		try {
	   			// Age is measured from before the load, so the time spent loading does not count.
	   			long before = System.currentTimeMillis();
	   			loader.load(this, filename);
	   			if(!loader.isCancelled() && !loader.isFailed()) {
	   				// Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms before
	   				// the start, age is 90000000, so the file is STALE.
	   				long age = before - loader.timestamp;
	   				// with a positive maximum age, files that are too old or dated in the future are stale
	   				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	   		       		setStatus(PlaylistStatus.STALE);
	   				} else {
	   		    		result = loader.getPlaylist(this);
	   		    		setStatus(PlaylistStatus.FRESH);
	   		    		AudioService.onPlaylistLoaded(result);
	   				}
	   			}
	   		} catch(FileNotFoundException e) {
	   			failStatus = PlaylistStatus.NOT_FOUND;
	   		} catch(IOException ioe) {
	       		ioe.printStackTrace();
	       		failStatus = PlaylistStatus.ERROR_LOADING;
	      	} finally {
	   			// Only the caught exceptions set a failure status; a runtime exception propagates
	   			// with the status left as set before.
	   			if(failStatus != null) {
	   	    		setStatus(failStatus);
	   			}
	   		} // end try...catch...finally
	   	}
    	return result;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
     * Success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if(playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replacing the field lets onDestroy see the saving loader, which it leaves running
    		// while the status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if(loader == null) {
    			return;
    		}
	   		try {
	   			loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastPlaylistSaved(filename);
	    		return;
	   		} catch(IOException ioe) {
	       		ioe.printStackTrace();
	      	}
    	}
   		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }    
    
    /**
     * Persist execution status.
     */
	private void setStatus(PlaylistStatus status) {
		// Kept in memory for this instance and persisted so static callers such as getStatus can
		// read it without a service instance.
		this.status = status;
		persistStatus(KEY_STATUS, status);
	}
	
	/**
	 * Load the execution status for the given Context.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME , MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains(KEY_STATUS)) {
				String status_str = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(status_str);
			}
		}
		return status;
	}
	
	/**
	 * These checks read the persisted status, not the in-memory field.
	 */
	static  boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||  status == PlaylistStatus.EXPANDING);
	}
	
	static  boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||  status == PlaylistStatus.EXPANDING);
	}
	
	static  boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

    /**
     * Broadcasts that a playlist has been expanded and makes it the current playlist.
     */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		String broadcastType = ACTION_PLAYLIST_EXPANDED;
		
		if(playlist != null) {
			Intent result = new Intent();
			result.setAction(broadcastType);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(result);
		}
	}
	
    /**
     * Broadcasts that a playlist has been saved.
     */
	private void broadcastPlaylistSaved(String filename) {
		String broadcastType = ACTION_PLAYLIST_SAVED;
		Intent result = new Intent();
		result.setAction(broadcastType);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result);
	}
	
    /**
     * Broadcasts that there was an error loading, expanding or saving a playlist.
     */
	private void broadcastError(String filename, String playlistId) {
		String broadcastType = ACTION_ERROR;
		Intent result = new Intent();
		result.setAction(broadcastType);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which operation failed or was cancelled.
		result.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);
	}
	
    /**
     * Broadcasts that a playlist has been loaded and makes it the current playlist.
     */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		String broadcastType = ACTION_PLAYLIST_LOADED;
		Intent result = new Intent();
		result.setAction(broadcastType);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
		currentPlaylist = playlist;
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(result);
	}
	

    /**
     * Persist status value.
     */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if(preferences != null) {
			editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast goes out.
				editor.commit();
			}
		}
	}
	
	/**
	 * Static, so the current playlist is shared by all service instances and outlives each one.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
}
