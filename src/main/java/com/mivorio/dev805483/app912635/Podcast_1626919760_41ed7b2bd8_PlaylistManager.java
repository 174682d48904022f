/*
 * A background service that loads, expands and saves one playlist, handling one request at a time
 * on its worker thread. Load reads a file and may reject it as stale. Expand rebuilds the cached
 * playlist from four string-array resources. Save writes the cached playlist to a file. Each step
 * records a PlaylistStatus in a volatile field and in shared preferences, so other components can
 * read it through the static getters. Results go out as local broadcasts, and the static
 * currentPlaylist is the cache that load and expand replace and save writes. Cancel intents are
 * acted on early in onStartCommand on the main thread, and onDestroy cancels any work still
 * running.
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

public class Podcast_1626919760_41ed7b2bd8_PlaylistManager extends IntentService 
{	
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
	 * helper can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Shared-preferences file that holds the STATUS key, written by putStatus and read by
	 * getStatus.
	 */
	static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager";
	
	/**
	 * LOAD, EXPAND and SAVE are handled on the worker thread; CANCEL takes effect in
	 * onStartCommand and is ignored once it reaches onHandleIntent.
	 */
	public static final String ACTION_LOAD	  = "com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND  = "com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE	  = "com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL  = "com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.action.CANCEL";

	/**
	 * Sent only through the local broadcast manager, with category DEFAULT, so receivers must be
	 * registered with LocalBroadcastManager.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR				 = "com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.broadcast.ERROR";
	
	private static final String STATUS    = "STATUS";

	public static final String EXTRA_FILENAME					  = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID				  = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID				  = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID				  = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID		  = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID			  = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * When absent, a load uses one day (24*60*60*1000 = 86,400,000 ms); 0 turns the staleness test
	 * off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS			  = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING		  = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS 					  = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	
	/**
	 * Status last set by this instance, kept volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/* Stuff for cancel operation */
	
	private volatile boolean cancelRequested;
	/**
	 * Written on the worker thread and cancelled from the main thread in onStartCommand and
	 * onDestroy, so both are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	/* Cached copy of the currently available playlist */
	private static Playlist currentPlaylist;
	
	public Podcast_1626919760_41ed7b2bd8_PlaylistManager() 
	{
		super("Podcast_1626919760_41ed7b2bd8_PlaylistManager");
	}
	
	/* Builds an intent that loads the given playlist file regardless of its age */
	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit intent aimed at this service; a max age of 0 makes loadPlaylist skip the
		// staleness test, so a file of any age is accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1626919760_41ed7b2bd8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    @Override
    public void onCreate() 
    {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt the loader if it is saving an existing playlist
        if (status != PlaylistStatus.SAVING)      	
        {
            // The loader is only marked CANCELLED if it is still running or pending; a finished
            // loader is left alone.
            if (loader != null && (loader.isRunning() || loader.isPending())) 
            {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Clean up the builder
        if (builder != null && (builder.isRunning() || builder.isPending()))
        {
        	// Expand and load both check builder.isCancelled() afterwards and report a cancelled
        	// status.
        	builder.cancel();
        }
     
        super.onDestroy();
    }
	
	public static String getPreferencesName()
	{
		// This returns PREFS_NAME with a dot appended, which is not the exact name getStatus and
		// putStatus open.
		return PREFS_NAME + ".";
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when the preferences file has no STATUS key yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS))
			{
				// valueOf only parses enum constant names; putStatus only stores status.name(), so
				// the stored string round-trips.
				status = PlaylistStatus.valueOf (prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status rather than the field, so any component can ask without
		// holding this service instance.
		return (Podcast_1626919760_41ed7b2bd8_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Podcast_1626919760_41ed7b2bd8_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Podcast_1626919760_41ed7b2bd8_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field feeds broadcastError and onDestroy; the preference copy serves the static
		// getters.
		this.status = status;
		putStatus(STATUS, status);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
        		// LOADING is set before the extras are read, so isLoadingOrExpanding is already
        		// true while the file is being read.
        		setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                handleActionLoad(filename, maxAgeMilliSecs);
            } 
            else if (ACTION_EXPAND.equals(action))
            {
        		setStatus(PlaylistStatus.EXPANDING);
        		// Takes a local snapshot, so a setCurrentPlaylist call during the build does not
        		// change which playlist is expanded.
        		Playlist playlistToExpand = currentPlaylist; 
            	String playlistId = null;
            	int filesResId = 0;
            	int titlesResId = 0;
            	int descriptionsResId = 0;
            	int trackTypesResId = 0;
            	boolean saveAfterExpanding = false;
            	String filename = null;
            	
            	Playlist expandedPlaylist = null;

            	if (playlistToExpand != null)
            	{
	            	playlistId = playlistToExpand.playlistId;
	            	// Callers must supply all four array ids; the default 0 is not a valid
	            	// resource id, and getStringArray throws Resources.NotFoundException for it.
	            	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// Saving is only requested for a non-empty filename; a null filename passes
		        	// this test, and savePlaylist then reports ERROR_SAVING.
		        	if (!"".equals(filename))
		        	{
		        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	}
		        	
		        	/* If we were asked to cancel, don't expand */
	                if (cancelRequested)
	                {
	            		// A cancel that arrived before the build starts skips it entirely; the
	            		// error broadcast carries the playlist id.
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistToExpand.playlistId);
	            		return;
	                }
	                else 
	                {
		                /* Otherwise, expand the playlist */
		                if (playlistToExpand != null)
		                {
			                Resources res = this.getResources(); 
			                if (res != null)
			                {
			                	// Kept in the field, so a cancel or onDestroy during the build can
			                	// reach it.
			                	builder = new Playlist.PlaylistBuilder(playlistToExpand.playlistId, playlistToExpand.name);
			
			            		if (builder != null)
			            		{
			            			/* Build the expanded playlist from the resource arrays */
			            			String[] files = res.getStringArray(filesResId);
			            			String[] titles = res.getStringArray(titlesResId);
			            			String[] descriptions = res.getStringArray(descriptionsResId);
			            			String[] trackTypes = res.getStringArray(trackTypesResId);
			
			            			Playlist.PlaylistBuilder playlistBuilder = builder;
			            			// Playlist-level settings are copied from the original, so the
			            			// expanded playlist keeps its URL, nature, volume and fade.
			            			playlistBuilder.playlistUrl = playlistToExpand.playlistUrl;
			            			playlistBuilder.playlistNature = playlistToExpand.playlistNature;
			            			playlistBuilder.volume = playlistToExpand.volume;
			            			playlistBuilder.fade = playlistToExpand.fade;
			
			            			expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
			            		}
			                }
		                }
	                }
		                
	            	// Checked before the result, so a cancel during the build wins even when
	            	// build() returned a playlist.
	            	if (builder != null && builder.isCancelled())
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            		return;
	            	}
	                
	            	if (expandedPlaylist != null)
	            	{
	            		// Order: status EXPANDED, then the player is handed the playlist, then the
	            		// cache is replaced and broadcast, then the optional save moves the status
	            		// on to SAVING and SAVED or ERROR_SAVING.
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// The player gets the expanded playlist, before
	            		// currentPlaylist is replaced.
	            		AudioService.onPlaylistExpanded(expandedPlaylist);
	            		playlistToExpand = expandedPlaylist;
	            		if (playlistToExpand != null)
	                	{
	            			/* Indicate that a copy of the expanded playlist is available */
	            	        currentPlaylist = playlistToExpand;
	                		Intent intentPlaylistExpanded = new Intent();
	            			intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            			intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
	            			intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlistToExpand.playlistId); 
	            			broadcastManager.sendBroadcast(intentPlaylistExpanded);
	                	}
		            	if (saveAfterExpanding)
		            	{
		            		/* Playlist has now been expanded, so save it */
		            		savePlaylist(playlistToExpand, filename);
		            	}
	            	}
	            	else
	            	{
	            		// The build gave no playlist, for example when the resources could not be
	            		// obtained.
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	}
            	else
            	{
            		// With no cached playlist there is nothing to expand, so the error broadcast
            		// carries neither a filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}            
            }
            else if (ACTION_SAVE.equals(action))
            {
        		setStatus(PlaylistStatus.SAVING);
            	// A null cache or a missing filename ends as ERROR_SAVING inside savePlaylist.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	/* Cancellation is handled in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, even while the worker is busy,
        // which is why cancel is handled here and not in the queue.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) 
            {
            	/* Set the cancelled flag (for the expand operation) */
            	cancelRequested = true;
            	/* Explicitly disrupt the loader (for the load operation) */
            	if (loader != null)
            	{
            		// The state is set directly, so the loader sees the cancel on its next check
            		// during load.
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
            	/* Kill the builder */
            	if (builder != null)
            	{
            		builder.cancel();
            	}
                // Stopping the service leads to onDestroy, which cleans up the cancelled operation.
                stopSelf();
            }
        }

        // The superclass still queues the intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the cache outlives this service instance and is shared with every later one.
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
		// Stores status.name() so getStatus can parse it back with valueOf.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so the new status is on disk before the next step
				// runs.
				editor.commit();
			}
		}
	}
	
    /**
     * Loads the playlist from the given file.
     * @return the playlist, or null if the load was cancelled, the copy is stale or loading failed
     */
    private Playlist loadPlaylist(String filename, long maxAge) 
    {
    	Playlist playlist = null;
    	PlaylistStatus errorStatus = null;
    	
    	/* Build the playlist */
		loader = new Playlist.PlaylistLoader();
		// The field is set before load, so onStartCommand or onDestroy can cancel this load.
		if (loader != null)
		{
	    	long now;

			try 
			{
				// The time is taken before the load, so the age is measured against when loading
				// began.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// Returns null without setting a status; a cancel is then caught by
				// handleActionLoad, but an abort alone leaves the status at LOADING and ends as a
				// NOT_LOADED broadcast.
				if (loader.isCancelled() || loader.isAborted())
				{
					/* Load was cancelled */
					return (playlist);
				}
				
				/* Flag the playlist as stale if required */
				long actualAge = now - loader.timestamp;
				// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives actualAge >
				// maxAge, so the status is STALE and null is returned; a future timestamp
				// (negative age) is also stale.
				if (maxAge > 0 && (actualAge < 0 || actualAge > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// Only a fresh load builds the playlist and passes it to the player.
					playlist = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					/* Pass the loaded playlist on to the player */
					AudioService.onPlaylistLoaded(playlist);
				}
			} 
			catch (FileNotFoundException e) 
			{
        		// This catch must come before IOException, which FileNotFoundException extends.
        		errorStatus = PlaylistStatus.NOT_FOUND;
			}
      		catch (IOException e) 
	    	{
				e.printStackTrace();
        		errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
 
		if (errorStatus != null)
		{
			setStatus(errorStatus);
		}

    	return (playlist);
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// Rejects a null playlist or a null or empty filename before touching the loader; the
    	// error broadcast carries the filename.
    	if (playlist == null || filename == null || "".equals(filename))
		{
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
		}
    	
        /* Store the expanded playlist */
        setStatus(PlaylistStatus.SAVING);
		// The loader field now wraps the playlist to save, so onDestroy spares it while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}

		try 
		{
			loader.save(this, filename);
			// Status SAVED is set before the broadcast, so receivers reading the status already
			// see it.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }	
    
    /**
	 * Handle action LOAD in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionLoad(String filename, long maxAgeMilliSecs) 
	{
		Intent intentPlaylistLoaded = null;
		Playlist playlist = null;

		// An empty or null filename fails at once with ERROR_LOADING and no file access.
		if (filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}

		playlist = loadPlaylist(filename, maxAgeMilliSecs);    
		// Any of three cancel signals gives CANCELLED_LOADING even if a playlist was read; the
		// builder test also catches a builder left cancelled by an earlier expand in this
		// instance.
		if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled()))
		{
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}		

		if (playlist != null) 
		{
            /* Indicate that a copy of the playlist is available */
			if (playlist != null) 
            {
                // The cache is replaced only on a successful, fresh load.
                currentPlaylist = playlist;
                intentPlaylistLoaded = new Intent();
                intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId); 
    			broadcastManager.sendBroadcast(intentPlaylistLoaded);
            }
		} 
		else 
		{
			intentPlaylistLoaded = new Intent();
			intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
            // after an aborted load.
            intentPlaylistLoaded.putExtra(EXTRA_STATUS, status.name());
			intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intentPlaylistLoaded);
		}
	}	
	
    private void broadcastPlaylistSaved(String filename)
    {
		// The saved broadcast carries only the filename, not the playlist id.
		Intent intentPlaylistSaved = new Intent();
		intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intentPlaylistSaved);
    }

    private void broadcastError(String filename, String playlistId)
    {
		Intent intentError = new Intent();
		intentError.setAction(BROADCAST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is included so receivers can tell which failure happened; the
		// filename and id are added only when non-null.
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intentError.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
		}
		broadcastManager.sendBroadcast(intentError);
    }
}
