/*
 * A background intent service that loads, expands, saves and cancels a playlist, handling queued
 * requests one at a time on a worker thread. Load reads a file through PlaylistLoader, treats it
 * as stale when older than a maximum age, and publishes the result as the static current playlist.
 * Expand builds a new playlist from four resource string arrays with PlaylistBuilder, and may then
 * save it. Save writes the current playlist to a file. Each step stores its status in shared
 * preferences, which the static helpers read back, and results go out as local broadcasts; cancel
 * requests are acted on in onStartCommand before they are queued.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev805483.app912635.Playlist.PlaylistBuilder;
import com.mivorio.dev805483.app912635.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio609971_PlaylistManager extends IntentService 
{
    /**
     * Preferences file holding the persisted status under the STATUS key, so getStatus can read it
     * from any ContextWrapper, including when this service is not running.
     */
    public static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev805483.app912635.Audio609971.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio609971.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";    
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read by the load action; createLoadIntent puts 0 here to turn the age check off, while an
     * intent without this extra gets DEFAULT_MAX_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * When this extra is absent the expand action does not save, and an empty filename turns
	 * saving off whatever this extra says.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;	// a day
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; setStatus mirrors every change into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so every instance and the static accessors share it; replaced after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a cancel intent on the main thread and checked by the worker before it reports a load
     * or starts an expansion.
     */
    private volatile boolean cancelled;
    /**
     * The builder and loader in use are kept in fields so onStartCommand and onDestroy can reach
     * work already in progress on the worker thread.
     */
    private volatile PlaylistBuilder expander;
    private	volatile PlaylistLoader loader;

    public Audio609971_PlaylistManager() {
    	super("Audio609971_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio609971_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when open leaves the loader
     * finished or failed; in that last case the status stays LOADING. Example: maxAgeMillis
     * 86,400,000 and a file modified 90,000,000 ms ago gives age > max, so STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
        loader = new PlaylistLoader();
        PlaylistStatus errorStatus = null;
        if (loader != null) {
	        try {
	        	// The time is taken before open, so the age is measured from the start of this
	        	// request.
	        	long now = System.currentTimeMillis();
	        	loader.open(this, filename);
	        	if (!loader.isFinished() && !loader.hasFailed()) {
		        	long age = now - loader.lastModified;
		        	// A negative age, meaning a modification time later than now, also counts as
		        	// stale; a max age of 0 or less skips the check.
		        	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
		        		setStatus(PlaylistStatus.STALE);
		        		return playlist;
		        	}
		        	
		            playlist = loader.read(this);
		    		setStatus(PlaylistStatus.FRESH);
		            // AudioService is told about the playlist before onHandleIntent sends the
		            // loaded broadcast.
		            AudioService.onPlaylistLoaded(playlist);        	
	        	}
	        } catch (FileNotFoundException e) {
	            errorStatus = PlaylistStatus.NOT_FOUND;
	        } catch (IOException e) {
	            e.printStackTrace();
	            errorStatus = PlaylistStatus.ERROR_LOADING;
	        }
        }
        
        // The error status is applied after the catch blocks, so a failed load still returns a
        // null playlist.
        if (errorStatus != null) setStatus(errorStatus);
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status has been saved; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistPrefs != null && playlistPrefs.contains(STATUS)) {
        	status = PlaylistStatus.valueOf(playlistPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return status;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
     * without any write being tried.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
        	return;
        }
    	
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
        	try {
        		loader.write(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	broadcastPlaylistSaved(filename);
            	// Returning here keeps the error steps below from running after a successful
            	// write; an IOException falls through to them.
            	return;
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
	    
	/**
	 * The field and the preference are updated together so broadcasts from this instance and
	 * getStatus in other components report the same status.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		saveStatusPref(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	    
    private void saveStatusPref(String key, PlaylistStatus status) 
    {
        SharedPreferences playlistPrefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
        	SharedPreferences.Editor editor = playlistPrefs.edit();
	        if (editor != null) {
	        	editor.putString(key, status.name());
	        	// commit writes synchronously, so the status is stored before the caller goes on
	        	// to its next step or broadcast.
	        	editor.commit();
	        }
        }
    }
    
	/**
	 * Receivers tell which step failed from the status name; filename and playlist ID are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
	/**
	 * These checks read the stored status, not the instance field, so callers need no reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast helper sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a missing or empty name
				// changes it straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		        	return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		    	// A cancel flag, a cancelled loader or a cancelled expander all end in
		    	// CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
		    	if (!cancelled && (loader == null || !loader.isCancelled()) &&
		    			(expander == null || !expander.isCancelled())) {
			    	// A loaded playlist becomes the current playlist and is announced with the
			    	// filename and its playlist ID.
			    	if (playlist != null) {
			    		if (playlist != null) {
			    			Intent playlistLoadedIntent = new Intent();
			    			playlistLoadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
			    			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            currentPlaylist = playlist;
				            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			    			playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
				            broadcastManager.sendBroadcast(playlistLoadedIntent);
			    		}
			    		return;
			    	}
			    	
			        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
			        // receivers can tell why nothing was loaded.
			        Intent playlistNotLoadedIntent = new Intent();
			        playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
			        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
			        return;
		    	}
		    	
		    	// Reached only when the flag, the loader or the builder shows a cancellation.
		    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion starts from the current playlist; with none set it falls to
				// ERROR_EXPANDING with no filename or ID.
				setStatus(PlaylistStatus.EXPANDING);
		        Playlist currentPlaylist = Audio609971_PlaylistManager.currentPlaylist;
		        if (currentPlaylist != null) {
			        String playlistId = currentPlaylist.playlistId;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        String filename = intent.getStringExtra(EXTRA_FILENAME);
			        // Saving needs a non-empty filename and the extra set to true; a null filename
			        // with the extra true reaches savePlaylist and ends in ERROR_SAVING.
			        boolean saveAfterExpanding = true;
			        if ("".equals(filename)) {
			        	saveAfterExpanding = false;
			        } else {
			        	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			        }
			        Resources resources = null;
			        Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.playlistId);
						return;
					} else if (currentPlaylist != null) {
				        resources = getResources();
						if (resources != null) {
					        expander = new PlaylistBuilder(currentPlaylist.playlistId, currentPlaylist.playlistName);
					        if (expander != null) {
					        	String[] files = resources.getStringArray(filesResId);
					        	String[] titles = resources.getStringArray(titlesResId);
					        	String[] descriptions = resources.getStringArray(descriptionsResId);
					        	String[] trackTypes = resources.getStringArray(trackTypesResId);
					        	// The builder takes the four folder settings from the current
					        	// playlist, so the new playlist uses the same folders.
					        	expander.soundsFolder = currentPlaylist.soundsFolder;
					        	expander.descriptionsFolder = currentPlaylist.descriptionsFolder;
					        	expander.titlesFolder = currentPlaylist.titlesFolder;
					        	expander.trackTypesFolder = currentPlaylist.trackTypesFolder;
					        	playlist = expander.withTracks(files, titles, descriptions, trackTypes).build();
					        }
				        }
					}
					
			    	// A cancel from the main thread during the build wins over any playlist the
			    	// builder returned.
			    	if (expander != null && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
			            return;
			    	}
			    	if (playlist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
			            // AudioService is told before the current playlist is replaced and the
			            // expanded broadcast goes out.
			            AudioService.onPlaylistExpanded(playlist);
			            if (playlist != null) {
			    			Intent expandedIntent = new Intent();
			    			expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			    			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			Audio609971_PlaylistManager.currentPlaylist = playlist;  
			    			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			    			broadcastManager.sendBroadcast(expandedIntent);
			            }
			    		// Saving comes after the expanded broadcast, so receivers see EXPANDED
			    		// before SAVED or an error.
			    		if (saveAfterExpanding) {
			    			savePlaylist(playlist, filename);
			    		}
			    	} else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
			    	}
			    	return;
		        }
		    	
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; a null current playlist or
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// the cancellation will have been handled in onStartCommand()
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader or
		// builder the worker is using now; the cancel intent is still passed to super and does
		// nothing in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// mark the loader as cancelled
					loader.state = PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels a loader or builder still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a write in progress is not
		// marked cancelled; otherwise an active or saving loader is.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isActive() || loader.isSaving()) {
				loader.state = PlaylistLoader.State.CANCELLED;
			}
		}
		// Only a builder that is building or pending is cancelled; a finished one is left as it
		// is.
		if (expander != null) {
			if (expander.isBuilding() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}	
}
