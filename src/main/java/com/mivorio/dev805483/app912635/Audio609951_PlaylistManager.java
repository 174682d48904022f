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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio609951_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix, so receivers filtering on the broadcast constants
	 * must use these exact strings.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev805483.app912635.Audio609951.PlaylistManager.";
	}
	
	/** An action for the load service which tells the service to load a playlist file. */
	public final static String ACTION_LOAD_PLAYLIST =
			getActionPrefix() + "action.LOAD";
	/** An action for the load/expand service which tells the service to expand a playlist's entries. */
	public final static String ACTION_EXPAND_PLAYLIST =
			getActionPrefix() + "action.EXPAND";
	public final static String ACTION_SAVE_PLAYLIST =
			getActionPrefix() + "action.SAVE";
	public final static String ACTION_CANCEL_SERVICE =
			getActionPrefix() + "action.CANCEL";

	/**
	 * Extras use a separate prefix from actions; intents built elsewhere must use these constants,
	 * not literals.
	 */
	public final static String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.";
	
	/** The name of the extra in the intent which holds the name of the playlist file */
	public static final String EXTRA_PLAYLIST_FILENAME = 
			EXTRA_PREFIX + "extra.FILENAME";
	/** The name of the extra in the intent which holds the ID of the playlist */
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * The name of the extra in the intent we use to indicate the service's status.
	 */
	private static final String EXTRA_PLAYLIST_MANAGER_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	/** The name of the extra in the intent we use to indicate the maximum age of a playlist in milliseconds. */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/** The special setting for no maximum playlist age */
	private static final long MAX_AGE_MILLISECS_NONE = 0;
	
	/**
	 * Extras holding resource IDs of string arrays; a missing extra reads as 0.
	 */
	private final static String EXTRA_EXPAND_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_EXPAND_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_EXPAND_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_EXPAND_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename is not empty.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/** The name of the shared preferences in which the manager status is kept. */
	private static final String PREFERENCES_NAME =
			"com.mivorio.dev805483.app912635.Audio609951.PlaylistManager";
	/** The key of the manager status in the shared preferences. */
	private static final String PREFERENCES_STATUS_KEY = "STATUS";

    /** The name of the action we use to broadcast whenever a playlist is successfully loaded. */
	public final static String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /** The name of the action we use to broadcast whenever a playlist is not loaded. */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** The name of the action we use to broadcast whenever a playlist's tracks have been successfully expanded. */
	public final static String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** The name of the action we use to broadcast whenever a playlist has been successfully saved to a file. */
	public final static String BROADCAST_PLAYLIST_SAVED =	
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** The name of the action we use to broadcast whenever there has been an error. */
	public final static String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";

	/** The playlist which was loaded. */
	private static Playlist currentPlaylist = null;

	/** 
	 * This is the status of the manager. It is also saved in shared preferences whenever it changes.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Used to load or save a playlist file. */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/** Used to expand the tracks for a playlist. */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread;
	 * volatile makes the write visible there. It is never cleared on this instance, so intents
	 * queued behind a cancel also see it set.
	 */
	private volatile boolean cancelled;

    /**
     * Reporting back to the app is required and done by broadcasting messages.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * The name given to IntentService labels its worker thread.
	 */
	public Audio609951_PlaylistManager() {
		super("Audio609951_PlaylistManager");
	}
	
	/**
	 * Creates an intent which tells this service to load the given playlist file
	 * regardless of its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 (MAX_AGE_MILLISECS_NONE) turns off the staleness check in loadPlaylist.
		Intent theIntent = new Intent(Audio609951_PlaylistManager.ACTION_LOAD_PLAYLIST, null,
				context, Audio609951_PlaylistManager.class);
		theIntent.putExtra(Audio609951_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
		theIntent.putExtra(Audio609951_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_NONE);
		return theIntent;
	}
	
	/**
	 * Returns null when the load is cancelled, stopped, stale, missing or fails with an I/O error.
	 * Only the stale, missing and error cases set a status, so a cancelled or stopped load leaves
	 * the caller's LOADING status in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return playlist;
		
		try {
			// Taken before loading, so time spent reading the file does not add to the playlist's
			// age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.isStopped())
				return playlist;
			
			long playlistAge = now - playlistLoader.fileLastUpdateTime;
			// Example: with a max age of 86,400,000 ms (24 h) and a file updated 25 h ago, the age
			// is 90,000,000 ms and the playlist is STALE. A negative age (file time in the future)
			// also counts as stale.
			if (maxAgeInMillis > 0 && (playlistAge < 0l || playlistAge > maxAgeInMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = playlistLoader.build(this);
			setStatus(PlaylistStatus.FRESH);
			
	        // AudioService is told before currentPlaylist is replaced and before the loaded
	        // broadcast is sent.
	        AudioService.onPlaylistLoaded(playlist);
	        
		} catch (FileNotFoundException error) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
	    }
		
		return playlist;		
	}
	
	// Retrieves the current playlist manager status from the context.
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null)
			if (sharedPreferences.contains(PREFERENCES_STATUS_KEY)) {
				String statusStr = sharedPreferences.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		return status;
	}
	
	/**
	 * Static shared state; ACTION_SAVE_PLAYLIST saves whatever playlist this holds.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast.
	 * A null filename adds no filename extra to that broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before the save starts, so onDestroy leaves the loader running while the
		// file is written.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			
		} catch (IOException error) {
			error.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	
	
	// Sets the playlist manager status and saves it to this context.
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFERENCES_STATUS_KEY, newStatus);		
	}	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Saves the playlist manager status to this context.
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step or broadcast.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which step failed; filename and ID extras are added
		// only when non-null.
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
		if (playlistFileName != null)
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override    
	public void onCreate() {
        super.onCreate();        
        // Created here because every broadcast is sent from onHandleIntent, which always runs
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);        
	}

    /**
     * A save in progress is not cancelled; loading and expanding are.
     */
    @Override
    public void onDestroy() {
    	// cancel any playlist currently being loaded unless a playlist is being saved
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isExpanding()))
    		playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

    	// stop expanding the current playlist
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    		playlistExpander.cancel();
    	
		super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// Defaults to 24 h (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is absent;
			// createLoadIntent passes 0 to turn the check off.
			long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			// handle loading a playlist file
			Playlist playlist = null;
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAgeInMillis);
			
			// check to see if loading or expanding was cancelled and report it if so
			if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
					playlistExpander != null && playlistExpander.isCancelled()) {
				// Cancellation takes precedence: even a playlist that finished loading is reported
				// as CANCELLED_LOADING.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// check if a playlist was created as a result of loading otherwise we must have had a problem
			if (playlist != null) {
	            // playlist was loaded, broadcast: playlist loaded
				if (playlist != null) {
					Intent successIntent = new Intent();
					successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Published before the broadcast, so receivers calling getCurrentPlaylist get
					// the new playlist.
					Audio609951_PlaylistManager.currentPlaylist = playlist;
					successIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(successIntent);
				}
			} else {
				Intent failedIntent = new Intent();
				failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
				// stopped without an error.
				failedIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
				failedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				broadcastManager.sendBroadcast(failedIntent);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			// Expanding needs a current playlist; without one it ends in ERROR_EXPANDING with no
			// filename or ID.
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist oldPlaylist = currentPlaylist;
			Playlist newPlaylist = null;
			if (oldPlaylist != null) {
				String oldPlaylistId = oldPlaylist.id;
				
				// get the resource IDs of the string arrays holding the track information
				final int filesResId = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// A null filename passes the empty check, so with the flag set, savePlaylist runs
				// and reports ERROR_SAVING.
				final boolean saveAfterExpanding = 
						(!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						
				// check to see if we should cancel the task to expand the playlist
				if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, oldPlaylist.id);
	        		return;
		        } else if (oldPlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						// The expanded playlist keeps the old playlist's ID and name, and the
						// header fields are copied below.
						playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
						if (playlistExpander != null) {
							// expand track information from the specified resources
						    String[] files = resources.getStringArray(filesResId);
						    String[] titles = resources.getStringArray(titlesResId);
				        	String[] descriptions = resources.getStringArray(descriptionsResId);
				        	String[] types = resources.getStringArray(typesResId);
				        	
				        	// store playlist headers from the old playlist in the new one
				        	playlistExpander.author = oldPlaylist.author;
				        	playlistExpander.description = oldPlaylist.description;
				        	playlistExpander.link = oldPlaylist.link;
							playlistExpander.imageUrl = oldPlaylist.imageUrl;
							
							newPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				
	           	// check to see if we should cancel the task to expand the playlist.
				if (playlistExpander != null && (playlistExpander.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, oldPlaylistId);
	        		return;
		           	}
		        
				// check if a new playlist was created as a result of expanding otherwise we have had a problem
				if (newPlaylist != null) {
		        	setStatus(PlaylistStatus.EXPANDED);
		        	
		            // Called before currentPlaylist is replaced with the expanded playlist.
		            AudioService.onPlaylistExpanded(newPlaylist);
		        	
		            // send a broadcast saying the playlist was updated
					if (newPlaylist != null) {
						Intent updatedIntent = new Intent();
						updatedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Published before the broadcast, so receivers see the expanded playlist.
						Audio609951_PlaylistManager.currentPlaylist = newPlaylist;
						updatedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(updatedIntent);
					}
					// Saving runs after the expanded broadcast and sends its own saved or error
					// broadcast.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);	
					}
		        } else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, oldPlaylistId);
		        }
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// save a playlist
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			
			// Saves the static current playlist; if there is none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL_SERVICE.equals(action)) {
			// nothing to do here, cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives. onHandleIntent handles intents one at
	 * a time, so a cancel waiting in its queue would only be seen after the current job ended.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_SERVICE.equals(action)) {
				// stop loading or expanding the current playlist
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	// The names Audio609951 uses for the methods above.
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	public static String getPrefix() { return getActionPrefix(); }
	static boolean isBusy(ContextWrapper context) { return isSavingOrExpanding(context); }
	static boolean isRunning(ContextWrapper context) { return isLoadingOrExpanding(context); }
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
