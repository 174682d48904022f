/*
 * Runs playlist work on one background thread: loading a playlist file, expanding the loaded
 * playlist with tracks from string-array resources, and saving it to a file. Each request arrives
 * as an Intent handled in onHandleIntent, and each outcome goes out as a LocalBroadcastManager
 * broadcast. Every status change is written to SharedPreferences, so the static isXxx and
 * readStatus methods can read it from any context without the service instance. The static
 * loadedPlaylist links the steps: LOAD and EXPAND replace it, and EXPAND and SAVE read it. A
 * CANCEL intent is caught in onStartCommand and raises flags that the worker thread checks after
 * each long step.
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

public class Audio609988_PlaylistManager extends IntentService {

	/**
	 * The trailing dot matters: readStatus and saveStatus both use this prefix without its last
	 * character as the SharedPreferences file name, so the two must derive it the same way.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio609988.PlaylistManager.";
	private static final String EXTRA_PREFIX  = "com.mivorio.dev805483.app912635.PlaylistManager.extra.";

	// ACTIONS
	private static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
	
	// INTENT EXTRAS
	private static final String EXTRA_FILENAME 						= EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * The four resource ids name string-array resources that the EXPAND action reads with
	 * getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID 					= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID					= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 			= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Any value of 0 or less turns off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILISECS 				= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID                   = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// One day
	private static final long   DEFAULT_MAX_AGE_MILISECS 			= 86400000L;

	// Action Broadcasts
	static final String BROADCAST_PLAYLIST_LOADED 		 = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";	
	/**
	 * Loaded carries filename and playlist id, expanded carries playlist id, not-loaded carries
	 * status and filename, and error carries status plus filename or id when they are known.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED         = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED 	 = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR                  = ACTION_PREFIX + "broadcast.ERROR";
		
	// BROADCAST EXTRAS
	static final String BROADCAST_EXTRA_FILENAME 		 = EXTRA_PREFIX + "FILENAME";
	/**
	 * Holds a PlaylistStatus constant's name(), never the enum itself.
	 */
	static final String BROADCAST_EXTRA_STATUS			 = EXTRA_PREFIX + "STATUS";
	
	/**
	 * A static field stays set across service instances in the same process.
	 */
	private static Playlist loadedPlaylist;   // Loaded/expanded playlist
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader  loader;    // Loader
	private volatile Playlist.PlaylistBuilder expander;  // Expander
	/**
	 * Set only by a CANCEL intent and checked by the worker after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read
	 * their STATUS extra from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an IntentService 
	 */
	public Audio609988_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio609988_PlaylistManager");
	}
	
	/**
	 * Creates a playlist load intent for passing into startService()
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio609988_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age test, so a load started from this intent
		// is never reported STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILISECS, (long)0);
		return intent;
	}
	
	/**
	 * Reads the file synchronously and returns the built playlist, or null when the load is
	 * cancelled, fails, finds the file stale or missing, or hits an I/O error. A cancelled load
	 * leaves the status at LOADING, and onHandleIntent then changes it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMiliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
        		// Taken before the read, so the age is measured from when the load began.
        		long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (loader.isCancelled() || loader.isFailed()) {
        			if (loader.isFailed()) {
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			}
        			return result;
        		}
        		long age = (now - loader.timestamp);  // How many milliseconds old is this file?
        		// Example: with the one-day default of 86400000 and a file stamped 25 hours ago,
        		// age is 90000000, so the status becomes STALE and null is returned. A timestamp
        		// in the future gives a negative age and is treated as stale too.
        		if ((maxAgeMiliSecs > 0) && ((age < 0) || (age > maxAgeMiliSecs))) {
        			setStatus(PlaylistStatus.STALE);
        		} else {
        			result = loader.buildPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);
        			// AudioService hears about the playlist before onHandleIntent stores it and
        			// broadcasts.
        			AudioService.onPlaylistLoaded(result);
        		}
			} catch (FileNotFoundException ex) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;		
	}

	
	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if ((sp != null) && (sp.contains("STATUS"))) {
			String s = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(s);
		}
		return result;
	}
	
	
	/**
	 * Returns this class' ACTION_PREFIX constant
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Saves a loaded playlist as the current playlist
	 */
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	

	/**
	 * Saves a playlist to file
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, or a null or empty filename, skips the save and goes straight to
		// ERROR_SAVING and an error broadcast.
		if (pl != null && filename != null && !"".equals(filename)) {
			// Save it
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader with one that wraps the playlist for writing. onDestroy leaves
			// it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here is what keeps the error status and error broadcast below for
					// failures only.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Updates the status, then saves it to our SharedPreferences
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field and the stored copy change together, so readStatus and the instance agree.
		saveStatus("STATUS", newStatus);
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		// broadcastManager is assigned in onCreate, which runs before any intent reaches
		// onHandleIntent.
		broadcastManager.sendBroadcast(intent);
	}
	

	/**
	 * Saves the status to SharedPreferences
	 */
	private void saveStatus(String key, PlaylistStatus ps) {
		SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, ps.name());
				// commit() writes synchronously, so the new status is on disk before the worker
				// moves to its next step.
				ed.commit();
			}
		}
	}


	/**
	 * Broadcasts an error message
	 * @param filename  Playlist filename
	 * @param playlistId Playlist ID
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers call setStatus before this method.
		intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * Returns the currently loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	

	/**
	 * Returns true if status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads SharedPreferences on each call, since a static method cannot see the instance's
		// status field.
		return (readStatus(context) == PlaylistStatus.EXPANDING);		
	}

	/**
	 * Returns true if status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	
	/** 
	 * Returns true if status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}


	@Override
	public void onDestroy() {
		// While saving, the loader holds a write, so only a reading loader is cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Cancel any thread currently reading the playlist file.
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
			    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// An expansion is cancelled whatever the status is.
		if ((expander != null) && (expander.isPending() || (expander.isRunning()))) {
			// Cancel any expansion in progress
			expander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread. Unknown actions are ignored,
		// including CANCEL, which onStartCommand's super call still queues.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {			
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the intent carries no max-age extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILISECS, DEFAULT_MAX_AGE_MILISECS); 
				if (filename != null && !"".equals(filename)) {
			    	Playlist pl = loadPlaylist(filename, maxAge);
		        	// Any of three cancel signals turns the result into CANCELLED_LOADING, even
		        	// when a playlist was built.
		        	if ((cancelled) || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	} else {
						if (pl != null) {
							if (pl != null) {
								Intent diBroadcast = new Intent();
								diBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								diBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so a receiver that calls
								// getLoadedPlaylist sees the new playlist.
								loadedPlaylist = pl;
								diBroadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
								diBroadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcastManager.sendBroadcast(diBroadcast);
							}
		        		} else {
		        			Intent diBroadcast = new Intent();
			    			diBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    			diBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							diBroadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
							diBroadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
			    			broadcastManager.sendBroadcast(diBroadcast);	        			
		        		}
		        	}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion needs a playlist that was already loaded or set with
				// setLoadedPlaylist. Without one it ends in ERROR_EXPANDING with an error
				// broadcast that has neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist; 
				String pid = null;
				int filesId = 0;
				int titlesId = 0;
				int descriptionsId = 0;
				int tracktypesId = 0;
				String filename = null;
				boolean saveAfter = false;
		    	Playlist pl = null;
		    	if (playlist != null) {
		    		pid = playlist.id;
		    		filesId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		titlesId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		tracktypesId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		filename       = intent.getStringExtra(EXTRA_FILENAME);    		
		    		// An empty filename turns off saving here. A null filename passes this test,
		    		// and savePlaylist then reports ERROR_SAVING.
		    		saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.id);
		    			return;
		    		} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
    						// The builder is given only the id and name, so the remaining metadata
    						// is copied over before building.
    						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
    						if (expander != null) {
    							String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] typeNames = res.getStringArray(tracktypesId);
								
    							expander.description = playlist.description;
    							expander.category = playlist.category;
    							expander.author = playlist.author;
    							expander.copyright = playlist.copyright;
    							pl = expander.addTracks(files, titles, descriptions, typeNames).build();
    						}
		    			}
		    		}
		        	// A cancel that arrives while addTracks is running is caught here rather than
		        	// by the cancelled flag.
		        	if ((expander != null) && (expander.isCancelled())) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, pid);
		        	} else {
			    		if (pl != null) {
			    			setStatus(PlaylistStatus.EXPANDED);
			    			AudioService.onPlaylistExpanded(pl);
			    			if (pl != null) {
				    			// Broadcast intent saying playlist is ready to be viewed.
				    			Intent diBroadcast = new Intent();
				    			diBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    			diBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    			// The expanded playlist replaces the loaded one, so a later SAVE
				    			// writes the expanded version.
				    			loadedPlaylist = pl;
				    			diBroadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
				    			broadcastManager.sendBroadcast(diBroadcast);
			    			}
			    			if (saveAfter) {
			    				// Runs after the expanded broadcast, so the status goes EXPANDED,
			    				// then SAVING, then SAVED or ERROR_SAVING.
			    				savePlaylist(pl, filename);
			    			}
			    		} else {
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
			    			broadcastError(null, pid);
			    		}
		        	}
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist pl = loadedPlaylist; 
				String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(pl, filename);
			}
		}	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader and expander while the worker is still busy with an earlier intent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			// Cancel any thread currently reading the playlist file.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Cancel any expansion in progress
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
