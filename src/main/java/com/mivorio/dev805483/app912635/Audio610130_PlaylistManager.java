/*
 * Background worker that loads, expands and saves a playlist on request, keeps the latest result
 * in a static field and reports each outcome through local broadcasts. Intents are queued by
 * onStartCommand and handled one at a time by onHandleIntent on the IntentService worker thread. A
 * cancel intent is acted on at once in onStartCommand: it sets a flag and cancels the active
 * loader or builder, and the worker checks these after each step. Each phase writes a
 * PlaylistStatus to a field and to private SharedPreferences, so the static query methods can
 * report progress from any ContextWrapper. Expanding builds a new playlist from four string-array
 * resources plus the current playlist's metadata, hands it to AudioService and can chain a save.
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

public class Audio610130_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

	/**
	 * A new loader is made for each load or save and a new builder for each expand. They are read
	 * on the main thread in onStartCommand and onDestroy while the worker thread uses them, hence
	 * volatile, and a cancel reaches only the instance held at that moment.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled; // Indicates whether the whole service should be cancelled.
	/**
	 * Last status set by setStatus. sendError and the NOT_LOADED broadcast report this value, so
	 * it must be updated before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance. Expanding and
	 * ACTION_SAVE_PLAYLIST both read it as their input.
	 */
	private static Playlist currentPlaylist;

	// Actions the service handles
	public  static final String ACTION_LOAD_PLAYLIST = 
			"com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = 
			"com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST =
        	"com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL_ALL =
        	"com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.action.CANCEL";

	// Constants for broadcast messages that the service sends to clients
    public static final String BROADCAST_PLAYLIST_LOADED =
    		"com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    		"com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		"com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        	"com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.broadcast.PLAYLIST_SAVED";	    
    public static final String BROADCAST_ERROR =
    		"com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.broadcast.ERROR";
    
    /**
     * Carries PlaylistStatus.name() as a String on the ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Long age limit for ACTION_LOAD_PLAYLIST. Zero or a negative value skips the age check in
     * loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio610130.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name. readStatus treats a missing key as
	 * UNKNOWN.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";

    public Audio610130_PlaylistManager() {
        super("Audio610130_PlaylistManager");
    }
    
    // Helper method for creating an intent for loading a playlist
    static Intent createLoadIntent(Context context, String playlist)
    {
    	Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio610130_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, playlist);
    	long maxAgeMillisecs = 0L; // A max age of 0 disables the staleness check.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
    	return intent;
    }
    
   	static PlaylistStatus readStatus(ContextWrapper context)
   	{
   		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
   		SharedPreferences prefs = 
   				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
   		// A missing key leaves UNKNOWN. A stored string that is not a PlaylistStatus constant name
   		// makes valueOf throw IllegalArgumentException.
   		if (null != prefs && prefs.contains(PREFS_KEY_STATUS))
   		{			
   			savedStatus = PlaylistStatus.valueOf(
   					prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name())); 
   		}
		return savedStatus;
   	}   	
   	
   	static boolean isExpanding(ContextWrapper context)
   	{
   		return PlaylistStatus.EXPANDING == readStatus(context);
   	}
   	
   	static boolean isLoadingOrExpanding(ContextWrapper context)
   	{
   		PlaylistStatus savedStatus = readStatus(context);
   		return PlaylistStatus.LOADING == savedStatus ||
   				PlaylistStatus.EXPANDING == savedStatus;
   	}
   	
   	static boolean isSavingOrExpanding(ContextWrapper context)
   	{
   		PlaylistStatus savedStatus = readStatus(context);
   		return PlaylistStatus.SAVING == savedStatus ||
   				PlaylistStatus.EXPANDING == savedStatus;
   	}   	
   
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	// Every handler broadcasts through this manager, so it is obtained here, before any intent
    	// reaches onHandleIntent.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent may still be busy on
	 * the worker thread with an earlier intent. That is why cancellation is acted on here instead
	 * of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
        	if (ACTION_CANCEL_ALL.equals(action))
        	{
        		cancelled = true; // CANCEL_ALL ACTION stops the manager service completely.
        		if (null != loader)
        		{
        			// Throw a kill request of loader
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (null != builder)
        		{
        			// Throw a kill request of builder
        			builder.cancel();
        		}    		
        		this.stopSelf(); // Stops service by scheduling end of life of it.
        	}   	
		} // end if intent
    	// The superclass queues every intent, CANCEL_ALL included, for onHandleIntent, where the
    	// cancel action does nothing more.
    	return super.onStartCommand(intent, flags, startId);
	} 
	
    @Override
    public void onDestroy()
    {
    	// The loader is left running while SAVING because savePlaylist writes the file through the
    	// same loader field, so stopping the service does not cut a save short.
    	if (status != PlaylistStatus.SAVING && null != loader)
    	{
    		// Throw a kill request of loader
    		if (loader.isPending() ||
    				loader.isRunning())
    		{
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (null != builder)
		{
			// Throw a kill request of builder
			if (builder.isPending() || 
					builder.isRunning())
			{
				builder.cancel();
			}
		}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)  // Possibly null if service is killed.
        {
        	final String action = intent.getAction();
        	if (ACTION_LOAD_PLAYLIST.equals(action))
        	{
        		setStatus(PlaylistStatus.LOADING);
        		
        		final String filename = intent.
        				getStringExtra(EXTRA_FILENAME);
				// Without this extra, files older than 86400000 ms (24 hours) count as stale.
				// createLoadIntent always sets 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (null == filename || "".equals(filename))
				{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			sendError(filename, null);
				}
				else
				{
		    		final Playlist playlist = loadPlaylist(filename,
		    				maxAgeMillisecs);
	        		// Cancellation is checked after loadPlaylist returns. A playlist that did
	        		// load, and was already passed to AudioService.onPlaylistLoaded, is still
	        		// reported as CANCELLED_LOADING.
	        		if (cancelled ||
	        			(null != loader && 
	        				loader.isCancelled()) ||
	        			(null != builder &&
	        				builder.isCancelled()))
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			sendError(filename, null);
	        		}
	        		else if (null == playlist)
	        		{
	        			// Indicates that intent returned without a playlist probably
	        			// because it is stale or not found.
	    				final Intent broadcastIntent = new Intent(); 
	    				broadcastIntent.setAction(Audio610130_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
	    				// ERROR_LOADING, or still LOADING if the loader reported failure without
	    				// throwing.
	    				broadcastIntent.putExtra(Audio610130_PlaylistManager.EXTRA_STATUS, status.name());
	    				broadcastIntent.putExtra(Audio610130_PlaylistManager.EXTRA_FILENAME, filename);
	    				broadcastManager.sendBroadcast(broadcastIntent);
	        		}
	        		else
	        		{
	    				final Intent broadcastIntent = new Intent(); 
	    				broadcastIntent.setAction(Audio610130_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The static playlist is replaced only on success, so a failed or stale
	    				// load keeps the previous one for expanding and saving.
	    				currentPlaylist = playlist; // Keep playlist in static memory
	    				broadcastIntent.putExtra(Audio610130_PlaylistManager.EXTRA_FILENAME, filename);
	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    				broadcastManager.sendBroadcast(broadcastIntent);    				
	        		}
				}
        	}
        	else if (ACTION_EXPAND_PLAYLIST.equals(action))
        	{
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		// Read once into a local, so the expansion works on one playlist even if
        		// setCurrentPlaylist runs meanwhile. Null here means nothing has been loaded or
        		// set yet.
        		Playlist oldPlaylist = currentPlaylist;
        		if (null == oldPlaylist)
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			sendError(null, null);
        			return;
        		}
        		String oldPlaylistId = oldPlaylist.id;
        		// All four resource ids are required. An absent extra gives 0, and
        		// Resources.getStringArray throws Resources.NotFoundException for an id it cannot
        		// find.
        		final int filesResId = intent.
        				getIntExtra(EXTRA_FILES_RES_ID, 0);
        		final int titlesResId = intent.
        				getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		final int descriptionsResId = intent.
        				getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		final int trackTypesResId = intent.
        				getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		final String filename = intent.
        				getStringExtra(EXTRA_FILENAME);
        		// A save is chained only when requested and the filename is not empty. A null
        		// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
        		final boolean saveAfterExpanding = (!"".equals(filename)) 
        				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		Playlist playlist = null;
        		if (cancelled) // Perform early cancellation if indicated
        		{
        			// The cancelled flag was set before expanding started.
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			sendError(null, oldPlaylistId);
        			return;
        		}
        		else
        		{
        			// Build new playlist based on playlist expanded
        			Resources res = getResources();
        			if (null != res)
        			{
		        		// Load the new playlist from the passed resources
		        		builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
		        		if (null != builder)
		        		{
		        			// The builder is already stored in the field, so onStartCommand can
		        			// cancel it while addTracks or build runs.
		        			String[] files = res.getStringArray(filesResId); 
		        			String[] titles = res.getStringArray(titlesResId);	
		        			String[] descriptions = res.getStringArray(descriptionsResId);
		        			String[] trackTypes = res.getStringArray(trackTypesResId);
		        			// The expanded playlist keeps the old id, name, origin, loaded date,
		        			// description and artwork. Only the tracks come from the resources.
		        			builder.origin = oldPlaylist.origin;
		        			builder.loadedDate = oldPlaylist.loadedDate;
		        			builder.description = oldPlaylist.description;
		        			builder.artwork = oldPlaylist.artwork;
		        			// Build the playlist.
		        			playlist = 
	        						builder.addTracks(files, titles, descriptions, trackTypes).build();
		        		}
        			}
        		}
        		// Checked before the result, so a cancel that arrived during build wins even when
        		// build returned a playlist.
        		if (null != builder && builder.isCancelled())
        		{
        			// Indicates that expanding has been cancelled before
        			// the playlist has been assigned.
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			sendError(null, oldPlaylistId);
        		}
        		else if (null != playlist)
        		{
        			// The order is: status becomes EXPANDED, AudioService receives the playlist,
        			// then the static copy is replaced and the broadcast is sent. A receiver
        			// calling getCurrentPlaylist therefore sees the new playlist.
        			setStatus(PlaylistStatus.EXPANDED);
        			
        			// AudioService gets the new playlist, which is stored in currentPlaylist
        			// below.
        			AudioService.onPlaylistExpanded(playlist); 
        			
    				if (null != playlist)
    				{
	    				final Intent broadcastIntent = new Intent(); 
	    				broadcastIntent.setAction(Audio610130_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				currentPlaylist = playlist; // Keep playlist in static memory
	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    				broadcastManager.sendBroadcast(broadcastIntent);
    				}
    				// A chained save overwrites EXPANDED with SAVING and then SAVED or
    				// ERROR_SAVING, and sends its own broadcast after the EXPANDED one.
    				if (saveAfterExpanding)
        			{
    					savePlaylist(playlist, filename); // This will set status of saving
        			}
        		}
        		else
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			sendError(null, oldPlaylistId);
        		}
        	}
        	else if (ACTION_SAVE_PLAYLIST.equals(action))
        	{
        		setStatus(PlaylistStatus.SAVING);
        		final String filename = intent.
        				getStringExtra(
        						EXTRA_FILENAME);
        		// Saves whatever is in the static field. If nothing was loaded, savePlaylist
        		// reports ERROR_SAVING.
        		savePlaylist(currentPlaylist, filename);
        	}
        	else if (ACTION_CANCEL_ALL.equals(action))
        	{
        		// ACTION_CANCEL_ALL is already handled by onStartCommand()
        	}
        } // end if intent
    } // end onHandleIntent
    
    private void savePlaylist(Playlist playlist, String filename)
    {
		// Every path that does not return after a successful save ends in ERROR_SAVING with the
		// filename in the error broadcast. This includes null or empty input and an IOException.
		if (null != playlist && null != filename && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist); // Used for saving too
    		if (null != loader)
    		{
    			try
    			{
    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				sendPlaylistSaved(filename);
    				return;
    			}
    			catch (IOException e) 
    			{
    				e.printStackTrace();
				}
    		}  // end if loader
		}
		// Default falls to ERROR
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    public static String getActionPrefix()
    {
    	// The shared start of every ACTION_ and BROADCAST_ string above. The EXTRA_ keys use a
    	// different prefix and do not match it.
    	return "com.mivorio.dev805483.app912635.Audio610130.PlaylistManager.";
    }

	private void setStatus(PlaylistStatus values)
	{
		status = values;
		// The field is set first, then the preferences, so the worker's own broadcasts and
		// readStatus in other components see the same value.
		putStatus(PREFS_KEY_STATUS, values);
	}
	
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);	
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString(key, 
						value.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it, and readStatus called from a receiver returns it.
				editor.commit();
			}
		}				
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// A fresh loader for each call. It is kept in the field so onStartCommand and onDestroy
		// can cancel it.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (null != loader)
		{
			try 
			{	
				// The time is taken before opening the file, so the measured age does not include
				// the time spent in open.
				long current = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = current - loader.timestamp;
		   			// The age is rejected when negative, meaning a timestamp in the future, or
		   			// when above the limit. For example, with the default 86400000 and a timestamp
		   			// 90000000 ms old, the age exceeds the limit, the status becomes STALE and
		   			// null is returned.
		   			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
		   			{
		   				setStatus(PlaylistStatus.STALE);
		   			}
		   			else
		   			{
		   				// Only this path returns a non-null playlist. Every other path returns
		   				// null and leaves the reason in the status.
		   				playlist = loader.load(this);
		   				setStatus(PlaylistStatus.FRESH);
		   				AudioService.onPlaylistLoaded(playlist);
		   			}
				}
			}			
   			catch (FileNotFoundException e)
   			{
   				// A FileNotFoundException indicates non-existence of the playlist.
   				setStatus(PlaylistStatus.NOT_FOUND);
   			}
				
			catch (IOException e) 
			{
				// Any other IOException, from open or load, ends as ERROR_LOADING with null
				// returned.
				e.printStackTrace();
	   			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void sendPlaylistSaved(String filename)
	{
		final Intent broadcastIntent = new Intent(); 
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED); 
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendError(String filename, String playlist)
	{
		final Intent broadcastIntent = new Intent(); 
		broadcastIntent.setAction(BROADCAST_ERROR); 
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field as it is now, so callers set the failure status before calling
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Either identifier may be absent. The load and save paths send the filename, the expand
		// path sends the old playlist id, and an expand with nothing loaded sends neither.
		if (playlist != null){ broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist); }
		if (filename != null){ broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
		broadcastManager.sendBroadcast(broadcastIntent);
	} 

	// The names Audio610130 uses for the methods above.
	static Playlist getPendingPlaylist() { return getCurrentPlaylist(); }
	/**
	 * These aliases only forward to the methods above, so callers using either name see the same
	 * state.
	 */
	public static String getPrefix() { return getActionPrefix(); }
	static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
	static boolean isBusy(ContextWrapper context) { return isLoadingOrExpanding(context); }
	static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
	static void setPendingPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
